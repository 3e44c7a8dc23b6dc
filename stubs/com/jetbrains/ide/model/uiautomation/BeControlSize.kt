// Stand-in for the generated models of a control's size: the client's default, or a custom width and height.
package com.jetbrains.ide.model.uiautomation

sealed class BeControlSize

object BeControlSizeDefault : BeControlSize()

data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()
