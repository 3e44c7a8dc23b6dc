// Stand-in for the platform's port-forwarding manager API.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

interface PortForwardingManager {
    fun isPortForwardingEnabled(): Boolean
    fun removePort(port: ForwardedPort): Boolean
    fun getPorts(label: String): List<ForwardedPort>
    fun getPorts(): List<ForwardedPort>
    fun getPorts(hostPortNumber: Int): List<ForwardedPort>
}
