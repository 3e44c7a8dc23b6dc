// Stand-in for the host platform's embedded browser, with the panel that shows it.
package com.intellij.ui.jcef

import javax.swing.JPanel

open class JBCefBrowser {
    open class MyPanel : JPanel()
}
