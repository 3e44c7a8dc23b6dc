// Stand-in for the host platform's view in which new files are made: the directories it offers.
package com.intellij.ide

import com.intellij.psi.PsiDirectory

interface IdeView {
    fun getDirectories(): Array<PsiDirectory>
}
