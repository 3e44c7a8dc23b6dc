// Stand-in for the host platform's copy, cut and paste of the elements selected in a component.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileSystemItem
import javax.swing.JComponent

abstract class CopyPasteDelegator(val project: Project, val component: JComponent) {
    /**
     * These do nothing here; the platform's act on getSelectedElements.
     */
    val copyProvider: CopyProvider = object : CopyProvider {}
    val cutProvider: CutProvider = object : CutProvider {}
    val pasteProvider: PasteProvider = object : PasteProvider {}

    protected abstract fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem>
}
