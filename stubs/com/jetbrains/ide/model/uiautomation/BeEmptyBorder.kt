// Stand-in for the generated model of an empty border.
package com.jetbrains.ide.model.uiautomation

class BeEmptyBorder : BeBorder()
