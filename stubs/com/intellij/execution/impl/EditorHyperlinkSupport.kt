// Stand-in for the host platform's hyperlink support of console editors: the text of a document line.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Document

object EditorHyperlinkSupport {
    @JvmStatic
    fun getLineText(document: Document, lineNumber: Int, includeEol: Boolean): String {
        var end = document.getLineEndOffset(lineNumber)
        if (includeEol && end < document.textLength) end++
        return document.text.substring(document.getLineStartOffset(lineNumber), end)
    }
}
