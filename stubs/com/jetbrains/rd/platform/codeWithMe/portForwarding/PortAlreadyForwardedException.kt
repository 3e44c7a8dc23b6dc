// Stand-in for the platform's error that a port is forwarded already.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

class PortAlreadyForwardedException(message: String, val existingPort: ForwardedPort) : Exception(message)
