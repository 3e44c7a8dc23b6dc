/*
 * Fills the base row's slots for a port forwarded from server to client. The text box sits in the
 * target column for the server port, and the localPortUrl grid sits in the counterpart column for
 * the client port.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus

/** A row of a server port forwarded to the client: the target is the server's (remote) port, the counterpart the client's. */
internal open class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) :
    ForwardedPortUiData(lifetime, forwardedPort) {
    override fun getName(): String = nameProperty.value
    override fun getTargetPortPrefix(): String = SplitBackendBundle.message("port.forwarding.server.port")
    override fun getTargetPortValueProperty(): IProperty<String> = remotePortValueProperty
    override fun getCounterpartPortPrefix(): String = SplitBackendBundle.message("port.forwarding.client.port")
    override fun getCounterpartPortValueProperty(): IProperty<String> = localPortValueProperty
    override fun isReadOnly(): Boolean = isReadOnlyProperty.value
    override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
    override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
    /**
     * The port to forward is read from the server port text, and the preferred socket port from
     * the client port text, each through getValidPortNumberOrNull.
     */
    override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(getTargetPortValueProperty().value)
    override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(getCounterpartPortValueProperty().value)

    /** Until the client reports the port it opened, the client port is the preferred one; then the row keeps the reported one. */
    override fun onReset(forwardedPort: ForwardedPort) {
        // Once forwarding has succeeded, a reset leaves the client port text alone. For example, a
        // row showing 8080 stays at 8080 even if the port now reports 9090.
        if (statusProperty.status.value == PortForwardingStatus.Success) return
        // Otherwise the text becomes the reported counterpart port, or empty when there is none.
        // For example, a Pending row whose port reports 8080 shows 8080.
        getCounterpartPortValueProperty().set(forwardedPort.counterpartPortNumber?.toString() ?: "")
    }
}
