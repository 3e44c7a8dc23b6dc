// Stand-in for the host platform's dispatcher of stacked popups, told when a popup is hidden.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.application.ApplicationManager

open class StackingPopupDispatcher {
    open fun onPopupHidden(popup: JBPopup) {}

    companion object {
        @JvmStatic
        fun getInstance(): StackingPopupDispatcher = ApplicationManager.getApplication().getService(StackingPopupDispatcher::class.java)!!
    }
}
