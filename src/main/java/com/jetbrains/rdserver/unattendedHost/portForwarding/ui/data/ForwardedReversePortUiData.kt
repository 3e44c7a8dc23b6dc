/*
 * Turns the direct port row around for reverse forwarding. The target side reads and writes the
 * local port property and is shown in the local port grid. The counterpart side uses the remote
 * port property and the remote port text box, so the server port that the client's port lands on
 * is the value the editable box holds.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

/** A row of a client port forwarded to the server: the target is the client's (local) port, the counterpart the server's. */
internal class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) :
    ForwardedDirectPortUiData(lifetime, forwardedPort) {
    override fun getTargetPortPrefix(): String = SplitBackendBundle.message("port.forwarding.client.port")
    override fun getTargetPortValueProperty(): IProperty<String> = localPortValueProperty
    override fun getCounterpartPortPrefix(): String = SplitBackendBundle.message("port.forwarding.server.port")
    override fun getCounterpartPortValueProperty(): IProperty<String> = remotePortValueProperty
    /**
     * Of the two controls it is handed, the target side gets the grid and the counterpart side the
     * text box, the mirror of what their names suggest.
     */
    override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
    override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
}
