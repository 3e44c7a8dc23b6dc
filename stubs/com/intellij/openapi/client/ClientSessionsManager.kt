// Stand-in for the host platform's registry of the client sessions that are connected.
package com.intellij.openapi.client

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

object ClientSessionsManager {
    private val sessions = CopyOnWriteArrayList<ClientAppSession>()

    fun addSession(lifetime: Lifetime, session: ClientAppSession) {
        sessions.add(session)
        lifetime.onTermination { sessions.remove(session) }
    }

    @JvmStatic
    fun getAppSessions(): List<ClientAppSession> = sessions.toList()
}
