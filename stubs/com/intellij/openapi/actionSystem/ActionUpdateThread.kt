// Stand-in for the host platform's choice of the thread that updates an action.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread { EDT }
