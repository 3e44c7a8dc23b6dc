// Stand-in for the host platform's grouping of a project's modules.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class ModuleGrouper(private val project: Project) {
    fun getAllModules(): List<Module> = ModuleManager.getInstance(project).modules

    companion object {
        fun instanceFor(project: Project): ModuleGrouper = ModuleGrouper(project)
    }
}
