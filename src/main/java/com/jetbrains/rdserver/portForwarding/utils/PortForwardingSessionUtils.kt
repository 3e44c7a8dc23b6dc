/*
 * Process-wide registry of port suggestions keyed by UUID, held in a concurrent map so that
 * threads can add, read and remove entries without locking.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object PortForwardingSessionUtils {
    /** The port suggestions shown to clients, by the id the clients name them with. */
    val sessionsMap: MutableMap<UUID, Suggestion> = ConcurrentHashMap()
}
