// Stand-in for the host platform's text attributes of a highlighted range.
package com.intellij.openapi.editor.markup

/**
 * Compares by identity here; the IntelliJ Platform class compares colours, effects and font type.
 */
class TextAttributes
