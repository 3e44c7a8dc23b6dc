// Stand-in for the host platform's text editor interface: its content component and its positions.
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

interface Editor : UserDataHolder {
    val contentComponent: JComponent

    fun visualToLogicalPosition(visiblePos: VisualPosition): LogicalPosition
}
