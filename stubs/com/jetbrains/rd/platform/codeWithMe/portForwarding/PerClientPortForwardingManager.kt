// Stand-in for the platform's port-forwarding manager of one client session, a per-client service.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession

interface PerClientPortForwardingManager : PortForwardingManager {
    /** Forwards a server port to the same port on the client. */
    fun forwardPort(portNumber: Int, presentation: PortPresentation, labels: Set<String> = setOf()): PortForwardingResult

    /** Forwards a client port to the same port on the server, once the client agrees. */
    suspend fun reverseForwardPort(portNumber: Int, presentation: PortPresentation, labels: Set<String> = setOf()): PortForwardingResult

    /** Exposes a server port under a URL. */
    fun exposeUrl(portNumber: Int, exposedUrl: String, presentation: PortPresentation, labels: Set<String> = setOf()): PortForwardingResult

    companion object {
        fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
            session.getService(PerClientPortForwardingManager::class.java)!!
    }
}
