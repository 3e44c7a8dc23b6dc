/*
 * Holds the unattended-mode flag and the server socket that clients connect to. Once that socket
 * is open, builds the direct link from it.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.util.application
import com.jetbrains.rdserver.network.PortNumber
import com.jetbrains.rdserver.network.PortSpec
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

class UnattendedModeManagerImpl {
    @Volatile
    var isUnattendedMode: Boolean = false

    /**
     * Volatile so a thread asking for the link sees the socket that another thread opened.
     */
    @Volatile
    private var endpoint: ServerSocket? = null

    /** Opens the host's endpoint for clients on [host] (every address when null) and [port]. */
    fun initUnattendedMode(host: InetAddress?, port: PortSpec) {
        val portNumber = when (port) {
            is PortNumber -> port.number
        }
        // A port of 0 lets the system choose; the link still shows the real port, because it reads
        // localPort.
        endpoint = ServerSocket(portNumber, 50, host)
    }

    /** The link a client joins by, made from the endpoint that is open; null while none is. */
    fun remoteDevDirectLink(): String? {
        val socket = endpoint ?: return null
        val address = socket.inetAddress.takeUnless { it.isAnyLocalAddress } ?: InetAddress.getLoopbackAddress()
        return URI("tcp", null, address.hostAddress, socket.localPort, null, null, null).toString()
    }

    companion object {
        @JvmStatic
        fun getInstance(): UnattendedModeManagerImpl = application.getService(UnattendedModeManagerImpl::class.java)!!

        @JvmStatic
        var shouldTrustAllProjects: Boolean = false

        /** "true" and "false" in any case, or a number (zero is false); null for anything else. */
        @JvmStatic
        fun toBooleanWithNumerics(value: String?): Boolean? =
            value?.lowercase()?.toBooleanStrictOrNull() ?: value?.toLongOrNull()?.let { it != 0L }
    }
}
