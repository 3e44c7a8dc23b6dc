// Stand-in for the generated model of a tree grid's line: its content, child lines and selection.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

class BeTreeGridLine(val content: BeControl?) : BeControl() {
    val children = ViewableList<BeTreeGridLine>()
    private val selected = Property(false)

    fun isSelected(): Property<Boolean> = selected
}
