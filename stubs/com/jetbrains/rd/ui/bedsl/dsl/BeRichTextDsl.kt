// Stand-in for the UI DSL's rich-text builder.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.ide.model.RdRichText

fun richText(text: RdRichText): BeRichText = BeRichText(text)
