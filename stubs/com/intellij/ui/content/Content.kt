// Stand-in for the host platform's content of a tool window: a component under a display name.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String?)
