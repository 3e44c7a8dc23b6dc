// Stand-in for the host platform's event of a popup or balloon being shown or closed, and whether it closed with OK.
package com.intellij.openapi.ui.popup

class LightweightWindowEvent @JvmOverloads constructor(val source: Any, val isOk: Boolean = false)
