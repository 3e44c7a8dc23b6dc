// Stand-in for the host platform's core data keys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.module.Module
import java.awt.Component

object PlatformCoreDataKeys {
    val SELECTED_ITEM = DataKey<Any>("SELECTED_ITEM")
    val SELECTED_ITEMS = DataKey<Array<Any>>("SELECTED_ITEMS")
    val MODULE = DataKey<Module>("MODULE")
    val CONTEXT_COMPONENT = DataKey<Component>("contextComponent")
}
