/*
 * Turns a string and its display attributes into the protocol's rich text value.
 */
package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RdRichText

fun String.toRichText(attributes: SimpleTextAttributes): RdRichText = RdRichText(this, attributes)
