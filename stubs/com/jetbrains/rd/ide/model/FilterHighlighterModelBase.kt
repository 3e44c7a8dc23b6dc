// Stand-in for the generated models of what the console filters found: a highlighted range, or a hyperlink.
package com.jetbrains.rd.ide.model

sealed class FilterHighlighterModelBase {
    abstract val id: Long
}

data class FilterHighlighterModel(
    val key: TextAttributesKeyModel,
    override val id: Long,
    val properties: HighlighterProperties,
    val start: Int,
    val end: Int,
) : FilterHighlighterModelBase()

data class FilterHyperlinkModel(
    val includeInOccurrences: Boolean,
    val key: TextAttributesKeyModel,
    override val id: Long,
    val properties: HighlighterProperties,
    val start: Int,
    val end: Int,
) : FilterHighlighterModelBase()
