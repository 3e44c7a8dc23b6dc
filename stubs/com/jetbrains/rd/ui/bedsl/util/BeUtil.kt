// Stand-in for the UI DSL's helpers: a balloon's side as the model names it.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.rd.ide.model.BeBalloonPosition

object BeUtil {
    fun toBePosition(position: Balloon.Position?): BeBalloonPosition? = position?.let { BeBalloonPosition.valueOf(it.name) }
}
