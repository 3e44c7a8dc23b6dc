// Stand-in for the host platform's component that a popup's toolbar shows.
package com.intellij.ui

import javax.swing.JComponent

interface ActiveComponent {
    val component: JComponent
}
