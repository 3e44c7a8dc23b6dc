// Stand-in for the generated model of the id under which a client shows an editor.
package com.jetbrains.rd.ide.model

data class TextControlId(val id: String)
