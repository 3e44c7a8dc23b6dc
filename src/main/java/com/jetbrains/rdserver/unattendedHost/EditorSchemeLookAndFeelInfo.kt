/*
 * Wraps a UI theme as a look-and-feel whose editor scheme id is the given color scheme's name.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.ui.UITheme
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfoImpl
import com.intellij.openapi.editor.colors.EditorColorsScheme

class EditorSchemeLookAndFeelInfo(uiTheme: UITheme, private val scheme: EditorColorsScheme?) : UIThemeLookAndFeelInfoImpl(uiTheme) {
    override fun getEditorSchemeId(): String? {
        val key = 64121039985173L
        // A null scheme gives a null id.
        return scheme?.name
    }
}
