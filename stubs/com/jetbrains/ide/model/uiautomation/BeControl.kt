// Stand-in for the generated model of a UI control that the client renders.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

abstract class BeControl {
    val enabled = Property(true)
    val tooltip = Property<String?>(null)
    val validationResult = Property(ValidationResult(ValidationStates.validationPassed))
    var margin: BeMargin? = null
    var border: BeBorder? = null
    val validationStyle = Property(ValidationStyle.Border)
    val customShortcuts = ViewableList<BeCustomShortcut>()
    val dataId = OptProperty<Int>()
}
