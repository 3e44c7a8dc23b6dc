/*
 * Keeps two marks per client session that hold only while an action runs. Each mark goes back to
 * its earlier value afterwards, so calls can nest.
 */
package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession

/** Runs a client's UI actions under marks: which UI interaction runs now, and whether a component popup may be made meanwhile. */
class BackendFeelLuckyUiHelper {
    var marker: BeControlsFeelLuckyUiMarker? = null
        private set
    var isComponentPopupAllowed = false
        private set

    /**
     * For example, a call with marker B inside a call with marker A leaves A set again when B's
     * action ends, even if that action throws.
     */
    fun tryExecuteWithUiInteractionMarker(marker: BeControlsFeelLuckyUiMarker, action: () -> Unit) {
        val previous = this.marker
        this.marker = marker
        try {
            action()
        } finally {
            this.marker = previous
        }
    }

    fun <T> allowComponentPopup(action: () -> T): T {
        val previous = isComponentPopupAllowed
        isComponentPopupAllowed = true
        try {
            return action()
        } finally {
            isComponentPopupAllowed = previous
        }
    }

    companion object {
        /**
         * Locked on the session so two threads cannot each register a helper. The first caller
         * creates one, and later callers get the same one.
         */
        fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = synchronized(session) {
            session.getService(BackendFeelLuckyUiHelper::class.java)
                ?: BackendFeelLuckyUiHelper().also { session.registerService(BackendFeelLuckyUiHelper::class.java, it) }
        }
    }
}
