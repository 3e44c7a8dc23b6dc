// Stand-in for the generated model of a grid of controls.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.ViewableList

class BeGrid : BeControl() {
    val items = ViewableList<BeControl>()
}
