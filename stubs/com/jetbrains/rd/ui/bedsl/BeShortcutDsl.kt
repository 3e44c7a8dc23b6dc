// Stand-in for the UI DSL's shortcut and double-click handlers: the action runs on each press while the lifetime lives.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCustomShortcut
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T : BeControl> T.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): T = apply {
    val handler = BeCustomShortcut(shortcut, consume)
    handler.pressed.advise(lifetime) { action() }
    customShortcuts.add(handler)
}

fun BeTreeGrid.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeTreeGrid = apply {
    doubleClick.advise(lifetime) { action() }
}
