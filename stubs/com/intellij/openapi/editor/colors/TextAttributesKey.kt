// Stand-in for the host platform's key of an editor text style.
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String)
