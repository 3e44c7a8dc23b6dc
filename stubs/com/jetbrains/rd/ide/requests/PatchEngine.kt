// Stand-in for the rd platform's patch engine of a client, with its accumulating session and the session's token.
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatchItem
import kotlinx.coroutines.CompletableDeferred

interface PatchEngine {
    /** [flag] is passed on by the callers; the stand-in does not use it. */
    fun openAccumulatingSession(flag: Boolean, description: String, owner: Any? = null): PatchSessionToken

    fun getCurrentChangeScope(): PatchSession

    fun closeCurrentSession(description: String)
}

class PatchSessionToken(val session: PatchSession)

/** Accumulates the changes pushed while it is open. */
class PatchSession(val description: String) {
    internal val changes = ArrayList<RdPatchItem>()
    private val completed = CompletableDeferred<Unit>()

    fun pushChange(item: RdPatchItem) {
        changes.add(item)
    }

    suspend fun awaitCompleted() = completed.await()

    internal fun complete() = completed.complete(Unit)
}
