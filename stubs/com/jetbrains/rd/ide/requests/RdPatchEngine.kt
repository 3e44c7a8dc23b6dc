// Stand-in for the rd platform's patch engine: one session at a time, whose changes go to the client when it closes.
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.util.reactive.Signal

class RdPatchEngine : PatchEngine {
    /** Sends the changes of each closed session to the client. */
    val patches = Signal<List<RdPatchItem>>()

    @Volatile
    var currentSession: PatchSession? = null
        private set

    @Synchronized
    override fun openAccumulatingSession(flag: Boolean, description: String, owner: Any?): PatchSessionToken {
        check(currentSession == null) { "a patch session is open" }
        return PatchSessionToken(PatchSession(description).also { currentSession = it })
    }

    override fun getCurrentChangeScope(): PatchSession = currentSession ?: error("no patch session is open")

    override fun closeCurrentSession(description: String) {
        val session = synchronized(this) { currentSession.also { currentSession = null } } ?: error("no patch session is open")
        patches.fire(session.changes.toList())
        session.complete()
    }
}
