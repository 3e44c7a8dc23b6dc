// Stand-in for the generated model of how a client shows a highlighter.
package com.jetbrains.rd.ide.model

data class HighlighterProperties(val attributesKey: TextAttributesKeyModel, val layer: Int)
