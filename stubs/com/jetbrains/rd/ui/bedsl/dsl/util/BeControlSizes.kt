// Stand-in for the UI DSL's control sizes: the default size, which the client works out itself.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeDefault

object BeControlSizes {
    fun getDefaultSize(): BeControlSize = BeControlSizeDefault
}
