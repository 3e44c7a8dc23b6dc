// Stand-in for the host platform's icon set (empty icons).
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
    object General {
        val BalloonError: Icon = ImageIcon()
        val Information: Icon = ImageIcon()
        val InspectionsOK: Icon = ImageIcon()
    }
}
