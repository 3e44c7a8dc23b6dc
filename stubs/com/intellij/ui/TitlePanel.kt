// Stand-in for the host platform's popup caption with a title and its icons.
package com.intellij.ui

import javax.swing.Icon

class TitlePanel(val regularIcon: Icon?, val inactiveIcon: Icon?) : CaptionPanel() {
    var text: String? = null
        private set

    fun setText(text: String?) {
        this.text = text
    }
}
