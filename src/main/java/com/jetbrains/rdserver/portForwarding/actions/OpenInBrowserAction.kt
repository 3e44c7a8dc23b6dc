/*
 * Serves the port suggestion actions. One turns every known suggestion id into a timestamp. The
 * other asks the controlling client, over its protocol, to open a forwarded port in its browser.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.util.getApplication
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.timestamps.SuggestionTimestamp
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.unattendedHost.getControllerSession

internal class OpenInBrowserAction {
    companion object {
        /** The timestamps that name the port suggestions the actions work on; null when there are none. */
        fun actionTimestamps(): Array<ActionTimestamp<*>>? =
            PortForwardingSessionUtils.sessionsMap.keys.map { SuggestionTimestamp(it) }.toTypedArray<ActionTimestamp<*>>().takeIf { it.isNotEmpty() }

        /** Opens the port's address on the client in the client's browser. */
        fun openInBrowser(port: ForwardedPort) {
            // Prefers the counterpart port, which for a direct forward is the number the client
            // listens on, and falls back to the target when there is none, as with a URL exposure.
            // Example: target 8080 with counterpart 18080 opens localhost:18080.
            val clientPort = port.counterpartPortNumber ?: port.targetPortNumber
            // Fires a one-way protocol signal; nothing here waits for the browser to open.
            getControllerSession(getApplication()).protocol.portForwardingModel.openUrlInBrowser.fire("http://localhost:$clientPort")
        }
    }
}
