package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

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
    override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(getTargetPortValueProperty().value)
    override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(getCounterpartPortValueProperty().value)

    override fun onReset(forwardedPort: ForwardedPort) {
        getCounterpartPortValueProperty().set(forwardedPort.counterpartPortNumber?.toString() ?: "")
    }
}
