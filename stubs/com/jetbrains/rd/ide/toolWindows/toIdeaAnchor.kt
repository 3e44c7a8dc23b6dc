// Stand-in for the rd platform's conversion of a tool window's model position to the host's anchor.
package com.jetbrains.rd.ide.toolWindows

import com.intellij.openapi.wm.ToolWindowAnchor
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition

fun BeToolWindowPosition.toIdeaAnchor(): ToolWindowAnchor = when (this) {
    BeToolWindowPosition.Top -> ToolWindowAnchor.TOP
    BeToolWindowPosition.Left -> ToolWindowAnchor.LEFT
    BeToolWindowPosition.Bottom -> ToolWindowAnchor.BOTTOM
    BeToolWindowPosition.Right -> ToolWindowAnchor.RIGHT
}
