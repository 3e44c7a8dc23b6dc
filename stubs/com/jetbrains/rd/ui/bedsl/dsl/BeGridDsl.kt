// Stand-in for the UI DSL's grid builders.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid

fun horizontalGrid(init: BeGrid.() -> Unit): BeGrid = BeGrid().apply(init)

/** Makes [element] the grid's only item. */
fun BeGrid.setElement(element: BeControl) {
    items.clear()
    items.add(element)
}
