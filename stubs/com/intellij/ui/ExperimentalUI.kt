// Stand-in for the host platform's new-UI setting: reads the switch, stores the chosen value.
package com.intellij.ui

object ExperimentalUI {
    @Volatile
    var storedNewUI: Boolean? = null
        private set

    @JvmStatic
    fun isNewUI(): Boolean = NewUiValue.isEnabled

    @JvmStatic
    fun setNewUI(value: Boolean) {
        storedNewUI = value
    }
}
