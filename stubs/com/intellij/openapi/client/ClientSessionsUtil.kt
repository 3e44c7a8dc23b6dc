// Stand-in for the host platform's lookup of the current client's session.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project

object ClientSessionsUtil {
    @JvmStatic
    fun getCurrentSession(project: Project): ClientProjectSession? = ClientSessionsManager.getProjectSession(project, ClientId.current)

    /** Runs [action] for each session of the manager that is of [kind]: a remote session is one that is not local. */
    fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) =
        ClientSessionsManager.getAppSessions().filter { when (kind) { ClientKind.REMOTE -> it.isRemote } }.forEach(action)

    @JvmStatic
    fun getCurrentSession(application: Application): ClientAppSession? = ClientSessionsManager.getAppSession(ClientId.current)
}
