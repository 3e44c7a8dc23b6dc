// Stand-in for the host platform's file editor of text.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

interface TextEditor : FileEditor {
    val editor: Editor
}
