// Stand-in for the host platform's PSI of a file or directory; each is known by its file (see PsiUtilCore).
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiUtilCore

abstract class PsiFileSystemItem(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
    init {
        PsiUtilCore.register(this)
    }
}
