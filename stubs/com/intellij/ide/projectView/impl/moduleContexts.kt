// Stand-in for the host platform's module contexts of project-view elements: the module whose content root a directory is.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

fun moduleContext(project: Project, element: Any?): Module? =
    (element as? PsiDirectory)?.let { dir -> ModuleManager.getInstance(project).modules.firstOrNull { it.contentRoot == dir.virtualFile } }

fun moduleContexts(project: Project, elements: Array<out Any>): List<Module> = elements.mapNotNull { moduleContext(project, it) }
