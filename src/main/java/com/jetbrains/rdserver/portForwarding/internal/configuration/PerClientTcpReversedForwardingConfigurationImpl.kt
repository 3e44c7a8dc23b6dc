package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** A port of one client forwarded to the server, which listens on [PerClientTcpForwardingConfigurationImpl.Attributes.preferredPortNumber]. */
internal class PerClientTcpReversedForwardingConfigurationImpl(val attributes: PerClientTcpForwardingConfigurationImpl.Attributes) :
    PortConfiguration.PerClientTcpForwarding(PortDirectionType.REVERSED)
