// Stand-in for the generated models of a popup that a client shows: its settings, its content (a control, or the rows of a chooser), how it ended, and its signals; a popup is bound while it is in the client's model.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

data class BePopupOptions(
    val title: String?, val adText: String?, val size: BeControlSize, val minimumSize: BeControlSize?, val context: BePopupPositionContext?,
    val requestFocus: Boolean, val focusable: Boolean, val modal: Boolean, val resizable: Boolean, val movable: Boolean,
    val cancelOnClickOutside: Boolean, val cancelOnOtherWindowOpen: Boolean, val cancelOnWindowDeactivation: Boolean, val cancelKeyEnabled: Boolean,
    val speedSearchAlwaysShown: Boolean, val speedSearchEmptyText: String?, val dimensionServiceKey: String?, val useKeyForXYLocation: Boolean,
    val pinnable: Boolean, val footer: BeControl?, val leftToolbar: BeControl?, val rightToolbar: BeControl?,
)

abstract class BeAbstractPopup(val options: BePopupOptions) : BeControl() {
    val result = Property<DialogResult?>(null)
    val loaded = Signal<Unit>()
    val resize = Signal<BeControlSize>()
    var isBound = false
        internal set
}

class BePopup(options: BePopupOptions, val content: BeControl) : BeAbstractPopup(options)

class BeListPopup(
    options: BePopupOptions, val items: List<String>, val filterTexts: List<String>?, val filterAlwaysVisible: Boolean,
    val autoSelectIfEmpty: Boolean, val scrollToSelection: Boolean, val closeOnEnter: Boolean, val autoselectOnMouseMove: Boolean,
) : BeAbstractPopup(options) {
    val selectedIndices = Property<List<Int>>(emptyList())
}
