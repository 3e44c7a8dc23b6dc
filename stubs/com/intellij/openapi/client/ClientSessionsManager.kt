// Stand-in for the host platform's registry of the client sessions that are connected.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

object ClientSessionsManager {
    private val sessions = CopyOnWriteArrayList<ClientAppSession>()
    private val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()

    fun addSession(lifetime: Lifetime, session: ClientAppSession) {
        sessions.add(session)
        lifetime.onTermination { sessions.remove(session) }
    }

    /** Adds a client's project session and makes the services that are declared to start with it. */
    fun addSession(lifetime: Lifetime, session: ClientProjectSession) {
        projectSessions.add(session)
        lifetime.onTermination { projectSessions.remove(session) }
        javaClass.classLoader.getResource("META-INF/services/" + ClientProjectSession::class.java.name)?.readText()?.lines()
            ?.filter { it.isNotBlank() }?.forEach { session.getService(Class.forName(it.trim())) }
    }

    @JvmStatic
    fun getAppSessions(): List<ClientAppSession> = sessions.toList()

    @JvmStatic
    fun getAppSession(clientId: ClientId): ClientAppSession? = sessions.firstOrNull { it.clientId == clientId }

    @JvmStatic
    fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
        projectSessions.firstOrNull { it.project == project && it.clientId == clientId }
}
