// Stand-in for the host platform's kinds of client sessions.
package com.intellij.openapi.client

enum class ClientKind { REMOTE }
