// Stand-in for the host platform's new-item popup panel: holds its child components and the action that applies the input.
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.event.InputEvent
import javax.swing.JPanel

open class NewItemSimplePopupPanel : JPanel() {
    var applyAction: Consumer<InputEvent?> = Consumer {}
}
