// Stand-in for the host platform's editor implementation.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolderBase

open class EditorImpl : UserDataHolderBase(), Editor {
}
