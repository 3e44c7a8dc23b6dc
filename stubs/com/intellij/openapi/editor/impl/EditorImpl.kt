// Stand-in for the host platform's editor implementation: its kind, its component with the scroll pane, whether it paints.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

open class EditorImpl(val editorKind: EditorKind = EditorKind.UNTYPED) : UserDataHolderBase(), Editor {
    val scrollPane = JScrollPane()
    val component: JComponent = JPanel().apply { add(scrollPane) }
    var isPaintingSuppressed = false
        private set

    fun suppressPainting(suppress: Boolean) {
        isPaintingSuppressed = suppress
    }
}
