/*
 * Fills the counterpart column of a URL exposure row with the exposed URL whenever the row is
 * reset from its port; everything else about the row is inherited from the direct port row.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime

/** A row of a server port exposed under a URL, which stands in the counterpart's place. */
internal class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) :
    ForwardedDirectPortUiData(lifetime, forwardedPort) {
    /**
     * The cast requires the port's configuration to be a UrlExposure; any other configuration
     * makes it throw ClassCastException.
     */
    override fun onReset(forwardedPort: ForwardedPort) {
        getCounterpartPortValueProperty().set((forwardedPort.configuration as PortConfiguration.UrlExposure).exposedUrl)
    }
}
