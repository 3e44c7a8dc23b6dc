// Stand-in for the host platform's listener of a popup's showing and closing.
package com.intellij.openapi.ui.popup

interface JBPopupListener {
    fun beforeShown(event: LightweightWindowEvent) {}

    fun onClosed(event: LightweightWindowEvent) {}
}
