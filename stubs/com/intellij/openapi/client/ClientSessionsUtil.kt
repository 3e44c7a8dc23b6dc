// Stand-in for the host platform's helpers over client sessions: every session of the manager is a remote client's.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

object ClientSessionsUtil {
    fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) =
        ClientSessionsManager.getAppSessions().forEach(action)
}
