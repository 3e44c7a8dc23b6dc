/*
 * Checks and creates port forwards for the controlling client. Both go through the per-client
 * forwarding manager of the controller session, which is fetched anew on each call.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.unattendedHost.getControllerSession

internal class ForwardPortAction {
    companion object {
        /**
         * True when filtering the manager's current ports for portNumber leaves at least one port.
         */
        fun isPortForwarded(portNumber: Int): Boolean =
            ForwardedPortsFilter.filterBackendForwardedPorts(manager().getPorts(), portNumber).isNotEmpty()

        /** Forwards the suggested server port to the controlling client; null when it is refused. */
        fun forwardPortForSuggestion(suggestion: Suggestion, project: Project): ForwardedPort? =
            (manager().forwardPort(suggestion.suggestedHostPort, PortPresentation()) as? PortForwardingResult.Success)?.port

        /**
         * Looked up on every call rather than cached, so it always follows the current controller
         * session.
         */
        private fun manager() = PerClientPortForwardingManager.getInstance(getControllerSession(getApplication()))
    }
}
