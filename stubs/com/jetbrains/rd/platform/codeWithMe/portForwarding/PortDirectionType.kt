// Stand-in for the platform's direction of a forwarded port: server to client (DIRECT) or client to server (REVERSED).
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType { DIRECT, REVERSED }
