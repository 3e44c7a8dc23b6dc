// Stand-in for the host platform's caption panel of a popup.
package com.intellij.ui

import javax.swing.JPanel

open class CaptionPanel : JPanel()
