// Stand-in for the host platform's editor implementation: its kind, its component with the scroll pane, whether it paints, its content component, and positions without folding (lines 16 pixels high, columns 8 wide).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

open class EditorImpl(val editorKind: EditorKind = EditorKind.UNTYPED) : UserDataHolderBase(), Editor {
    val scrollPane = JScrollPane()
    val component: JComponent = JPanel().apply { add(scrollPane) }
    var isPaintingSuppressed = false
        private set

    override val contentComponent: JComponent by lazy { EditorComponentImpl(this) }

    fun suppressPainting(suppress: Boolean) {
        isPaintingSuppressed = suppress
    }

    /**
     * Copies line and column; the platform accounts for folds, soft wraps and inlays.
     */
    override fun visualToLogicalPosition(visiblePos: VisualPosition) = LogicalPosition(visiblePos.line, visiblePos.column, visiblePos.leansRight)

    fun xyToLogicalPosition(p: Point) = LogicalPosition(p.y / 16, p.x / 8)
}
