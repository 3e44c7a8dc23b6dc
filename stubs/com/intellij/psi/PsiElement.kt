// Stand-in for the host platform's PSI element: its project and the file that holds it.
package com.intellij.psi

import com.intellij.openapi.project.Project

interface PsiElement {
    val project: Project
    val containingFile: PsiFile?
}
