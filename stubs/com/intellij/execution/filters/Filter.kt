// Stand-in for the host platform's console filter: finds highlighted and linked ranges in a line of output.
package com.intellij.execution.filters

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.TextAttributes

interface Filter {
    /** [entireLength] is the offset just past [line] in the whole text; the items' offsets are in the whole text. */
    fun applyFilter(line: String, entireLength: Int): Result?

    fun shouldRunHeavy(): Boolean = false

    fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: (Result) -> Unit) {}

    open class Result(val resultItems: List<ResultItem>)

    open class ResultItem(
        val highlightStartOffset: Int,
        val highlightEndOffset: Int,
        val hyperlinkInfo: HyperlinkInfo?,
        val highlightAttributes: TextAttributes? = null,
        val followedHyperlinkAttributes: TextAttributes? = null,
    )
}
