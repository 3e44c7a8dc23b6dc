/*
 * Tests that the highlighter diff pairs old and new highlighters by range and attribute keys, and
 * that the iterator orders highlighters by position whatever order they are given in.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
    private val keyword = TextAttributesKey("KEYWORD")
    private val string = TextAttributesKey("STRING")

    private fun highlighter(start: Int, end: Int, key: TextAttributesKey) =
        RangeHighlighter(start, end).apply { textAttributesKeys = arrayOf(key) }

    @Test
    fun `unchanged ranges stay, changed ones are replaced, nested ones are inserted and orphans removed`() {
        val unchangedOld = highlighter(0, 10, keyword)
        val orphan = highlighter(20, 25, keyword)
        val changedOld = highlighter(30, 40, keyword)
        val unchangedNew = highlighter(0, 10, keyword)
        val nested = highlighter(2, 5, string)
        val changedNew = highlighter(30, 40, string)

        // Both lists are given out of order. 0–10 KEYWORD is in both, so it stays. 20–25 is only
        // old, so it is removed. 30–40 changed its key, so the old one goes and the new one comes.
        // 2–5 is only new, so it is inserted. The sets ignore the order of the results.
        val (removed, inserted) = calculateDiff(
            RangeHighlighterIterator(listOf(changedOld, orphan, unchangedOld)),
            RangeHighlighterIterator(listOf(nested, changedNew, unchangedNew)),
        )

        assertEquals(setOf(orphan, changedOld), removed.toSet())
        assertEquals(setOf(nested, changedNew), inserted.toSet())
    }

    @Test
    fun `toList walks enclosing ranges before nested ones`() {
        val outer = highlighter(0, 10, keyword)
        val inner = highlighter(0, 4, string)
        val next = highlighter(12, 14, string)
        // Outer and inner both start at 0; the longer 0–10 comes before 0–4, and 12–14 follows.
        assertEquals(listOf(outer, inner, next), RangeHighlighterIterator(listOf(next, inner, outer)).toList())
    }
}
