// Stand-in for the host platform's UI helpers: marks a component as showing and keeps its foster parent, as client properties.
package com.intellij.util.ui

import java.awt.Component
import javax.swing.JComponent

object UIUtil {
    @JvmStatic
    fun markAsShowing(component: JComponent, value: Boolean) = component.putClientProperty("UIUtil.showing", value)

    @JvmStatic
    fun setFosterParent(component: JComponent, parent: Component?) = component.putClientProperty("UIUtil.fosterParent", parent)
}
