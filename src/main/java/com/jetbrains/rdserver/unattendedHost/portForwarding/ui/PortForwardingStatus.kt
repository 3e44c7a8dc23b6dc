/*
 * Success and Pending are single objects, so they compare by identity, while each Error carries
 * its own reason.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

/** The state of a port row: forwarded, failed, or waiting for the other side to open its socket. */
sealed class PortForwardingStatus {
    object Success : PortForwardingStatus()

    class Error(val reason: String?) : PortForwardingStatus()

    object Pending : PortForwardingStatus() {
        val defaultIcon: Icon = AllIcons.General.Information

        /**
         * With no port, the message gets an empty string where the target port number would go.
         */
        fun getMessage(forwardedPort: ForwardedPort?): String =
            SplitBackendBundle.message("port.forwarding.status.pending", forwardedPort?.targetPortNumber ?: "")
    }
}
