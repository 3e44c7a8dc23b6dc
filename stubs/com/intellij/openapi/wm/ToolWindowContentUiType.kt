// Stand-in for the host platform's way a tool window shows its contents.
package com.intellij.openapi.wm

enum class ToolWindowContentUiType { TABBED }
