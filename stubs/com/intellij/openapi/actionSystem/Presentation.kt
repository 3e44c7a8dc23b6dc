// Stand-in for the host platform's presentation of an action.
package com.intellij.openapi.actionSystem

class Presentation {
    private var visible = true
    private var text: String? = null

    fun isVisible(): Boolean = visible

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun setText(text: String) {
        this.text = text
    }
}
