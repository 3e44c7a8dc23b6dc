// Stand-in for the host platform's tool window manager of a project, a service of the project.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

abstract class ToolWindowManager {
    companion object {
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)!!
    }
}
