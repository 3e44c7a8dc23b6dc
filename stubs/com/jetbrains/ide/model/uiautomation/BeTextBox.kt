// Stand-in for the generated model of a text box.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty

class BeTextBox(val text: IProperty<String>) : BeControl()
