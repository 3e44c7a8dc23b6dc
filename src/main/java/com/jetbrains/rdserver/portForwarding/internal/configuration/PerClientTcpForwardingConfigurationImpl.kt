/*
 * Direct-direction per-client TCP configuration that records the port number meant for the client
 * side; the reversed kind reuses its Attributes.
 */
package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** A server port forwarded to one client, which listens on [Attributes.preferredPortNumber]. */
internal class PerClientTcpForwardingConfigurationImpl(val attributes: Attributes) :
    PortConfiguration.PerClientTcpForwarding(PortDirectionType.DIRECT) {
    class Attributes(val preferredPortNumber: Int)
}
