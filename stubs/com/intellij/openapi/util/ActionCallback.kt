// Stand-in for the host platform's callback of an asynchronous action.
package com.intellij.openapi.util

class ActionCallback {
    companion object {
        @JvmField
        val DONE = ActionCallback()
    }
}
