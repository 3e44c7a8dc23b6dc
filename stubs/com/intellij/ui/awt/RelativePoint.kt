// Stand-in for the host platform's point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val originalComponent: Component, val originalPoint: Point) {
    val component: Component get() = originalComponent

    val screenPoint: Point get() = Point(originalPoint).also { SwingUtilities.convertPointToScreen(it, originalComponent) }
}
