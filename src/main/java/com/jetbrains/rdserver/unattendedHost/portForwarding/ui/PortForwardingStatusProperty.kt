/*
 * Two reactive properties per row, starting as Pending with no icon.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

class PortForwardingStatusProperty {
    val status: Property<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
    val icon: Property<Icon?> = Property(null)
}
