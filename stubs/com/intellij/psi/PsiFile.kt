// Stand-in for the host platform's PSI file, in its directory.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class PsiFile(project: Project, virtualFile: VirtualFile, val containingDirectory: PsiDirectory?) : PsiFileSystemItem(project, virtualFile) {
    override val containingFile: PsiFile get() = this
}
