// Stand-in for the generated model of a progress bar and its colours.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty

enum class BeProgressColor { Green, Yellow, Red }

class BeProgress(val color: IProperty<BeProgressColor>) : BeControl()
