// Stand-in for the UI DSL's label builder and the text a control shows.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel

fun label(text: String): BeLabel = BeLabel(text)

val BeControl.text: String? get() = (this as? BeLabel)?.text
