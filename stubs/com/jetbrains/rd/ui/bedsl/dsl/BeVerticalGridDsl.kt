// Stand-in for the UI DSL's vertical grid builder: one row per control.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid

class BeRowsBuilder(private val grid: BeGrid) {
    fun row(content: () -> BeControl) {
        grid.items.add(content())
    }
}

fun verticalGrid(init: BeRowsBuilder.() -> Unit): BeGrid = BeGrid().also { BeRowsBuilder(it).init() }
