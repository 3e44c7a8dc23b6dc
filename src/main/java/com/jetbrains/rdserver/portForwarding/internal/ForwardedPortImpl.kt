/*
 * Describes one forwarded port: its target number, labels, configuration and presentation, all
 * fixed at creation, plus a validity flag that its owner clears on removal. The counterpart number
 * is read from the configuration each time it is asked for. A direct forward of 3000 built by
 * forwardPort has preferredPortNumber 3000, so its counterpart is 3000; a URL exposure gives null.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl

internal class ForwardedPortImpl private constructor(
    override val targetPortNumber: Int,
    override val labels: Set<String>,
    override val configuration: PortConfiguration,
    override val presentation: PortPresentation,
) : ForwardedPort {
    /** False once the port is removed. */
    var isValid: Boolean = true
        /**
         * Changed only through setValid.
         */
        private set

    /** The port on the other side: the client's for a direct port, the server's for a reversed one. */
    override val counterpartPortNumber: Int?
        get() = when (configuration) {
            is PerClientTcpForwardingConfigurationImpl -> configuration.attributes.preferredPortNumber
            is PerClientTcpReversedForwardingConfigurationImpl -> configuration.attributes.preferredPortNumber
            else -> null
        }

    /**
     * Public way to change isValid, whose own setter is private.
     */
    fun setValid(valid: Boolean) {
        isValid = valid
    }

    companion object {
        /**
         * The only way to build a port, since the constructor is private.
         */
        fun create(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation) =
            ForwardedPortImpl(portNumber, labels, configuration, presentation)
    }
}
