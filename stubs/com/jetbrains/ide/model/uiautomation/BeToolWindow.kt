// Stand-in for the generated model of a tool window that a client shows, with its title and position.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

class BeToolWindow(
    val position: BeToolWindowPosition,
    val title: BeToolWindowTitle,
    val canCloseContents: Boolean = false,
    val sideTool: Boolean = false
) {
    val state = OptProperty<BeToolWindowState>()
}

class BeToolWindowTitle(val text: IProperty<String>) {
    constructor(text: String) : this(Property(text))
}

enum class BeToolWindowPosition { Top, Left, Bottom, Right }
