// Stand-in for the host platform's marks on components and editors that say how they are transferred to a remote client.
package com.intellij.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import javax.swing.JComponent

object RemoteTransferUIManager {
    private val FORBIDDEN_IN_LUX = Key<Boolean>("RemoteTransferUIManager.forbiddenInLux")
    private val WELL_CONTROLIZABLE = Key<Boolean>("RemoteTransferUIManager.wellBeControlizable")

    @JvmStatic
    fun forbidBeControlizationInLux(editor: Editor) = editor.putUserData(FORBIDDEN_IN_LUX, true)

    @JvmStatic
    fun forbidBeControlizationInLux(component: JComponent) = component.putClientProperty(FORBIDDEN_IN_LUX, true)

    @JvmStatic
    fun isBeControlizationForbiddenInLux(editor: Editor): Boolean = editor.getUserData(FORBIDDEN_IN_LUX) == true

    @JvmStatic
    fun isBeControlizationForbiddenInLux(component: JComponent): Boolean = component.getClientProperty(FORBIDDEN_IN_LUX) == true

    @JvmStatic
    fun setWellBeControlizable(component: JComponent) = component.putClientProperty(WELL_CONTROLIZABLE, true)

    @JvmStatic
    fun isWellBeControlizable(component: JComponent): Boolean = component.getClientProperty(WELL_CONTROLIZABLE) == true

    @JvmStatic
    fun isPaintedQuickly(component: JComponent): Boolean = false
}
