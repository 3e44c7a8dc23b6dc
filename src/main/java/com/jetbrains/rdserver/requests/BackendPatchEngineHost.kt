/*
 * Holds one patch engine and one coroutine scope per client app session, looked up as a session
 * service; getEngine is shorthand for the engine.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** A client session's patch engine, and the scope of the work that waits on its sessions. */
class BackendPatchEngineHost(@Suppress("UNUSED_PARAMETER") session: ClientAppSession) {
    val engine: PatchEngine = RdPatchEngine()
    /**
     * SupervisorJob: a failing child cancels neither the scope nor its other children.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob())

    companion object {
        // Throws when the session has no such service registered.
        fun getInstance(session: ClientAppSession): BackendPatchEngineHost =
            session.getService(BackendPatchEngineHost::class.java)!!
    }
}

fun ClientAppSession.getEngine(): PatchEngine = BackendPatchEngineHost.getInstance(this).engine
