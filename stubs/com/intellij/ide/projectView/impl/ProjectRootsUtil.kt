// Stand-in for the host platform's project-root helpers: the unloaded module whose content root a directory is.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ProjectRootsUtil {
    /** The name of the unloaded module whose content root [file] is. */
    fun findUnloadedModuleByContentRoot(file: VirtualFile, project: Project): String? =
        ModuleManager.getInstance(project).unloadedModules.firstOrNull { it.contentRoot == file }?.name
}
