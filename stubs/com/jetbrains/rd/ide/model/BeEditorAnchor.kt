// Stand-in for the generated model of a place in an editor's text that a popup is anchored at.
package com.jetbrains.rd.ide.model

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)
