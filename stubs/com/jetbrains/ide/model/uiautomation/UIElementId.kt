// Stand-in for the generated model of the id under which a client knows a UI element.
package com.jetbrains.ide.model.uiautomation

data class UIElementId(val id: String)
