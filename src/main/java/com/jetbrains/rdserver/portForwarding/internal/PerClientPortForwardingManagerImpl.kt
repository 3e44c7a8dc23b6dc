/*
 * Runs port forwarding for one client app session on top of the shared manager base. Forwarding
 * starts enabled, and every add or remove in forwardedPorts is published to PerClientPortListener
 * together with this session. Direct forwards, reversed forwards and URL exposures each wrap the
 * requested number or URL in their own configuration and hand it to the base's create methods.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl

/** The port forwarding of one client session; the per-client port listeners hear of each port added or removed. */
internal class PerClientPortForwardingManagerImpl(private val session: ClientAppSession) :
    PortForwardingManagerImpl(), PerClientPortForwardingManager {
    init {
        // Enabled from construction on, before the listener is attached.
        portForwardingEnabled.set(true)
        // Eternal lifetime: the subscription lasts as long as the manager and is never removed.
        forwardedPorts.advise(Lifetime.Eternal) { event ->
            PerClientPortListener.publish {
                // Each event is a single port added or removed; listeners receive this manager's
                // session alongside the port.
                when (event.kind) {
                    AddRemove.Add -> portAdded(session, event.value)
                    AddRemove.Remove -> portRemoved(session, event.value)
                }
            }
        }
    }

    /**
     * The client side is asked for the same number as the server port, so forwarding 8080 records
     * preferredPortNumber 8080.
     */
    override fun forwardPort(portNumber: Int, presentation: PortPresentation, labels: Set<String>): PortForwardingResult =
        createDirectPort(portNumber, PerClientTcpForwardingConfigurationImpl(PerClientTcpForwardingConfigurationImpl.Attributes(portNumber)), presentation, labels)

    /**
     * Reuses the direct Attributes type for the reversed configuration, and suspends, unlike the
     * other two.
     */
    override suspend fun reverseForwardPort(portNumber: Int, presentation: PortPresentation, labels: Set<String>): PortForwardingResult =
        createReversePort(portNumber, PerClientTcpReversedForwardingConfigurationImpl(PerClientTcpForwardingConfigurationImpl.Attributes(portNumber)), presentation, labels)

    /**
     * No TCP configuration here, so the resulting port's counterpart number is null.
     */
    override fun exposeUrl(portNumber: Int, exposedUrl: String, presentation: PortPresentation, labels: Set<String>): PortForwardingResult =
        createDirectPort(portNumber, PortConfiguration.UrlExposure(exposedUrl), presentation, labels)
}
