// Stand-in for the host platform's session of a client: the host's own (local), the controller or a guest.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId

interface ClientSession {
    val clientId: ClientId
    val isLocal: Boolean
    val isGuest: Boolean
}
