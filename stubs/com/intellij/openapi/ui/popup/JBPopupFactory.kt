// Stand-in for the host platform's popup factory: where a popup best goes for a data context.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl

abstract class JBPopupFactory {
    abstract fun guessBestPopupLocation(dataContext: DataContext): RelativePoint

    companion object {
        @JvmStatic
        fun getInstance(): JBPopupFactory = ApplicationManager.getApplication().getService(PopupFactoryImpl::class.java)!!
    }
}
