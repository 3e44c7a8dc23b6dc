// Stand-in for the generated model of a piece of rich text.
package com.jetbrains.rd.ide.model

import com.intellij.ui.SimpleTextAttributes

class RdRichText(val text: String, val attributes: SimpleTextAttributes)
