// Stand-in for the host platform's set of keyboard shortcuts.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

interface ShortcutSet

class CustomShortcutSet(vararg val keyStrokes: KeyStroke) : ShortcutSet
