// Stand-in for the generated models of a balloon that a client shows: its control, settings and place; the client hides it with a result.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

data class BeBalloonSettings(val title: String?)

class BeBalloon(val control: BeBehaviorControl, val settings: BeBalloonSettings) {
    val context = Property<BePopupPositionContext?>(null)
    val hideWithResult = Signal<Boolean>()
    val updateLayout = Signal<Unit>()
}
