// Stand-in for the host platform's PSI helpers: the PSI of a file, as made for it.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem
import java.util.WeakHashMap

object PsiUtilCore {
    private val items = WeakHashMap<VirtualFile, PsiFileSystemItem>()

    @Synchronized
    internal fun register(item: PsiFileSystemItem) {
        items[item.virtualFile] = item
    }

    /**
     * Ignores the project and finds only items built earlier, while the platform asks the
     * project's PsiManager.
     */
    @Synchronized
    fun findFileSystemItem(project: Project?, file: VirtualFile): PsiFileSystemItem? = items[file]
}
