// Stand-in for the host platform's module manager of a project: its modules and its unloaded modules.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class ModuleManager {
    val modules = ArrayList<Module>()
    val unloadedModules = ArrayList<UnloadedModuleDescription>()

    fun getUnloadedModuleDescription(moduleName: String): UnloadedModuleDescription? = unloadedModules.firstOrNull { it.name == moduleName }

    companion object {
        fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)!!
    }
}
