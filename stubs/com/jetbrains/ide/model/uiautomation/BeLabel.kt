// Stand-in for the generated model of a label.
package com.jetbrains.ide.model.uiautomation

class BeLabel(val text: String) : BeControl()
