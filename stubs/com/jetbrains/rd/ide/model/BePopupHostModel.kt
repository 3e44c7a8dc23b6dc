// Stand-in for the generated model of a client's popups and balloons, by id; a popup is bound while it is in the model.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ViewableMap

class BePopupHostModel {
    val activePopups = ViewableMap<Int, BeAbstractPopup>()
    val beBalloons = ViewableMap<Int, BeBalloon>()

    init {
        activePopups.adviseAddRemove(Lifetime.Eternal) { kind, _, popup -> popup.isBound = kind == AddRemove.Add }
    }
}
