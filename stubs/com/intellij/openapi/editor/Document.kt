// Stand-in for the host platform's document: a text with its lines.
package com.intellij.openapi.editor

interface Document {
    val text: String
    val textLength: Int get() = text.length
    val lineCount: Int

    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
}
