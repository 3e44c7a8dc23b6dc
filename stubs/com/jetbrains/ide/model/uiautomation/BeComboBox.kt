// Stand-in for the generated model of a non-editable combo box: its items and the index selected.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

class BeComboBox : BeControl() {
    val values = ViewableList<BeControl>()
    val selectedIndex = Property(-1)
}
