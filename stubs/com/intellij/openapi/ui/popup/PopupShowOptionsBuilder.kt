// Stand-in for the host platform's options of showing a popup: its owner, the anchors that join them, or a screen point.
package com.intellij.openapi.ui.popup

import java.awt.Component

enum class PopupAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

class PopupShowOptions(val owner: Component, val ownerAnchor: PopupAnchor?, val popupAnchor: PopupAnchor, val screenX: Int, val screenY: Int)

class PopupShowOptionsBuilder(
    var owner: Component,
    var ownerAnchor: PopupAnchor? = null,
    var popupAnchor: PopupAnchor = PopupAnchor.TOP_LEFT,
    var screenX: Int = 0,
    var screenY: Int = 0,
) {
    fun build(): PopupShowOptions = PopupShowOptions(owner, ownerAnchor, popupAnchor, screenX, screenY)
}
