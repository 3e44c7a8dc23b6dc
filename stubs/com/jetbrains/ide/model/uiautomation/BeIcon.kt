// Stand-in for the generated model of an icon.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.Icon

class BeIcon(val icon: IPropertyView<Icon?>) : BeControl()
