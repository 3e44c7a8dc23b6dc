// Stand-in for the host platform's text attributes keys of code insight.
package com.intellij.openapi.editor.colors

object CodeInsightColors {
    @JvmField
    val HYPERLINK_ATTRIBUTES = TextAttributesKey("HYPERLINK_ATTRIBUTES")

    @JvmField
    val FOLLOWED_HYPERLINK_ATTRIBUTES = TextAttributesKey("FOLLOWED_HYPERLINK_ATTRIBUTES")
}
