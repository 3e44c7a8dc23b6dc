// Stand-in for the generated model of a control's border.
package com.jetbrains.ide.model.uiautomation

abstract class BeBorder
