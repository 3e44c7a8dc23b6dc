/*
 * Holds back a client session's markup for as long as any reason remains: each suppress call adds
 * a reason that stays until its lifetime ends.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime

/** Holds back a client session's markup updates while some work asks so. */
class BackendMarkupSuppressors(@Suppress("UNUSED_PARAMETER") session: ClientAppSession) {
    class Suppressor {
        /**
         * A list, not a set, so a reason given twice stays until both lifetimes end, because
         * remove drops a single entry.
         */
        private val reasons = ArrayList<Any>()

        val isSuppressed: Boolean
            @Synchronized get() = reasons.isNotEmpty()

        /** Suppresses the markup for [reason] until [lifetime] ends. */
        @Synchronized
        fun suppress(lifetime: Lifetime, reason: Any) {
            reasons.add(reason)
            // Locks the same monitor as the @Synchronized members, because the termination
            // callback runs outside suppress.
            lifetime.onTermination { synchronized(this) { reasons.remove(reason) } }
        }
    }

    val globalSuppressor = Suppressor()

    companion object {
        fun getInstance(session: ClientAppSession): BackendMarkupSuppressors =
            session.getService(BackendMarkupSuppressors::class.java)!!
    }
}
