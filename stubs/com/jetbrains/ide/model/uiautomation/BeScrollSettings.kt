// Stand-in for the generated model of a tree grid's scrolling setting.
package com.jetbrains.ide.model.uiautomation

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION }
