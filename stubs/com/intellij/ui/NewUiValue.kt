// Stand-in for the host platform's switch of the new UI, with its override for one remote session.
package com.intellij.ui

object NewUiValue {
    @Volatile
    var isEnabled: Boolean = false
        private set

    @JvmStatic
    fun overrideNewUiForOneRemDevSession(value: Boolean) {
        isEnabled = value
    }
}
