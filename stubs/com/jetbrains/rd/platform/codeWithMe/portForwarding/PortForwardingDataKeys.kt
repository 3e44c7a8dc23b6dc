// Stand-in for the platform's data keys of port forwarding.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.actionSystem.DataKey

object PortForwardingDataKeys {
    val SUGGESTION = DataKey<Suggestion>("PortForwardingSuggestion")
}
