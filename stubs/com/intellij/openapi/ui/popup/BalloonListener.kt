// Stand-in for the host platform's listener of balloons being shown, and its message-bus topic.
package com.intellij.openapi.ui.popup

import com.intellij.util.messages.Topic

interface BalloonListener {
    fun balloonShown(balloon: Balloon)

    companion object {
        @JvmField
        val TOPIC = Topic(BalloonListener::class.java)
    }
}
