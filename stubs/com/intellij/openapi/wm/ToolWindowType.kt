// Stand-in for the host platform's kind of a tool window.
package com.intellij.openapi.wm

enum class ToolWindowType { DOCKED }
