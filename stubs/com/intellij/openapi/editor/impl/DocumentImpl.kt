// Stand-in for the host platform's document implementation: lines end at '\n'.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

/**
 * Ignores forceAcceptSlashR; the platform rejects '\r' unless it is true.
 */
class DocumentImpl(text: CharSequence, forceAcceptSlashR: Boolean = false) : Document {
    override val text: String = text.toString()
    private val lineStarts = listOf(0) + this.text.indices.filter { this.text[it] == '\n' }.map { it + 1 }
    var isWritable: Boolean = true
        private set

    override val lineCount: Int get() = lineStarts.size

    override fun getLineStartOffset(line: Int): Int = lineStarts[line]

    override fun getLineEndOffset(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length

    fun setReadOnly(isReadOnly: Boolean) {
        isWritable = !isReadOnly
    }
}
