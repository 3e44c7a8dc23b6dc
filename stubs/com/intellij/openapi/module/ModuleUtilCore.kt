// Stand-in for the host platform's module helpers: the module whose content root holds an element's file.
package com.intellij.openapi.module

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

object ModuleUtilCore {
    fun findModuleForPsiElement(element: PsiElement): Module? {
        val file = (element as? PsiFileSystemItem ?: element.containingFile)?.virtualFile ?: return null
        val roots = generateSequence(file) { it.parent }.toSet()
        return ModuleManager.getInstance(element.project).modules.firstOrNull { it.contentRoot in roots }
    }
}
