/*
 * Keeps one client session's file-write permission, which starts true only for the controller
 * session and can change at run time.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession

/** What the host lets a client do: the controller may write files, another client once the host grants it. */
class ClientPermissionManager(session: ClientAppSession) {
    /**
     * Volatile, so a grant or revoke made on one thread is seen by readers on other threads.
     */
    @Volatile
    var fileWriteAccess: Boolean = session.isController

    fun hasFileWriteAccess(): Boolean = fileWriteAccess

    companion object {
        /**
         * A project session resolves to its app session's manager, so all projects of one client
         * share a single permission.
         */
        fun getInstance(session: ClientProjectSession): ClientPermissionManager =
            session.appSession.getService(ClientPermissionManager::class.java)!!
    }
}
