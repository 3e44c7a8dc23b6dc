// Stand-in for the host platform's editor colour scheme.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes

interface EditorColorsScheme {
    val name: String

    /** The key whose attributes in this scheme are [attributes], if any. */
    fun tryRecoverKey(attributes: TextAttributes?): TextAttributesKey? = null
}
