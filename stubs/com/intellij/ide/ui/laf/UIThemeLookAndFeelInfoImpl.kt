// Stand-in for the host platform's look-and-feel entry of a UI theme.
package com.intellij.ide.ui.laf

import com.intellij.ide.ui.UITheme

open class UIThemeLookAndFeelInfoImpl(val theme: UITheme) {
    /**
     * Always null here; the platform's gives the theme's editor scheme.
     */
    open fun getEditorSchemeId(): String? = null
}
