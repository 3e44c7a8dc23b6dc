// Stand-in for the generated model of a tree grid (a list, when its lines are flat) and its configuration.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class BeTreeGrid : BeControl() {
    val fakeRoot = BeTreeGridLine(null)
    val configuration = BeTreeGridConfiguration()
    val doubleClick = Signal<Unit>()
}

class BeTreeGridConfiguration {
    val autoScroll = Property<BeScrollSettings?>(null)
}
