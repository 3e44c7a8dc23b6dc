// Stand-in for the generated model of a shortcut a control handles: the client fires it when the keys are pressed.
package com.jetbrains.ide.model.uiautomation

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.rd.util.reactive.Signal

class BeCustomShortcut(val shortcut: ShortcutSet, val consume: Boolean) {
    val pressed = Signal<Unit>()
}
