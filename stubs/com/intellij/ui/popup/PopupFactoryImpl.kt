// Stand-in for the host platform's popup factory: a popup goes under the context component; an editor may keep the position a popup is anchored at.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import java.awt.Point

open class PopupFactoryImpl : JBPopupFactory() {
    /**
     * Needs a context component, while the platform's factory also uses editor carets and other
     * fallbacks.
     */
    override fun guessBestPopupLocation(dataContext: DataContext): RelativePoint {
        val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)!!
        return RelativePoint(component, Point(0, component.height))
    }

    companion object {
        @JvmField
        val ANCHOR_POPUP_POSITION = Key<VisualPosition>("popup.anchor.position")
    }
}
