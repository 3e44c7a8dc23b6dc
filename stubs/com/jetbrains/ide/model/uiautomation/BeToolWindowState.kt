// Stand-in for the generated model of the state a client shows a tool window in.
package com.jetbrains.ide.model.uiautomation

enum class BeToolWindowState { Hidden, Visible, Active }
