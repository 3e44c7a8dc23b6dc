// Stand-in for the generated model of an editable combo box: its editor, items and the index selected.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

class BeEditorComboBox(val editor: BeControl) : BeControl() {
    val values = ViewableList<BeControl>()
    val selectedIndex = Property(-1)
}
