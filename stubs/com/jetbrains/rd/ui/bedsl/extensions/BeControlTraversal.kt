// Stand-in for the UI DSL's traversal of a control tree: a control, then the controls inside it, depth first.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine

fun BeControl.descendants(): Sequence<BeControl> = sequence {
    yield(this@descendants)
    val inner: List<BeControl> = when (this@descendants) {
        is BeGrid -> items
        is BeTreeGrid -> fakeRoot.children
        is BeTreeGridLine -> children
        is BeEditorComboBox -> listOf(editor)
        else -> emptyList()
    }
    inner.forEach { yieldAll(it.descendants()) }
}

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)
