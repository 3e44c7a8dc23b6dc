// Stand-in for the host platform's position in an editor as it is shown (line and column on screen).
package com.intellij.openapi.editor

/**
 * Accepts a negative line or column; the IntelliJ Platform constructor throws on them.
 */
data class VisualPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansRight: Boolean = false)
