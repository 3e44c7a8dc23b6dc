// Stand-in for the generated model of a rich-text control.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RdRichText

class BeRichText(val text: RdRichText) : BeControl()
