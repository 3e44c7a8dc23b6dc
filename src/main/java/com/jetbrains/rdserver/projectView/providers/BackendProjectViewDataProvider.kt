/*
 * Publishes project-view context data for backend actions. It reads the client session and its
 * project view selection from the snapshot, resolves the selected tree nodes, and fills the sink
 * with providers and lazily computed values derived from those nodes. Every file-related key maps
 * the nodes to file-system PSI items through psiItems. Copy, cut, paste and delete providers are
 * exposed only when the client has file write access. Deletion goes to a module delete provider
 * when the selection touches modules, and to a plain element provider otherwise.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.DeleteProvider
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.ProjectRootsUtil
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

class BackendProjectViewDataProvider : BackendActionDataProvider {

    override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
        // If either the session or the selection is missing, nothing is put into the sink.
        val session = snapshot[BackendDataKeys.PROJECT_SESSION] ?: return
        val projectViewSelection = snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] ?: return

        // takeIf turns an empty selection into null, so every key below yields null instead of an
        // empty value.
        val nodes = projectViewSelection
            .getNodes(session)
            .filterIsInstance<ProjectViewNode<*>>()
            .takeIf { it.isNotEmpty() }
        val project = session.project
        // The delegator's selection is overridden to come from the resolved nodes, because the
        // placeholder JPanel carries no selection of its own.
        val copyPasteDelegator = object : CopyPasteDelegator(project, JPanel()) {
            override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> {
                return psiItems(nodes)?.toTypedArray() ?: emptyArray()
            }
        }

        sink[LangDataKeys.IDE_VIEW] = BackendIdeView { psiItems(nodes) }
        sink[PlatformDataKeys.COPY_PROVIDER] = withCheckingPermissions(session) { copyPasteDelegator.copyProvider }
        sink[PlatformDataKeys.CUT_PROVIDER] = withCheckingPermissions(session) { copyPasteDelegator.cutProvider }
        sink[PlatformDataKeys.PASTE_PROVIDER] = withCheckingPermissions(session) { copyPasteDelegator.pasteProvider }
        sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = withCheckingPermissions(session) { deleteProvider(session, nodes) }
        // Set only for exactly one node; selecting two nodes gives null here while SELECTED_ITEMS
        // still holds both.
        sink[PlatformCoreDataKeys.SELECTED_ITEM] = nodes?.singleOrNull()
        sink[PlatformCoreDataKeys.SELECTED_ITEMS] = nodes?.toTypedArray()
        // Lazy entries are computed only when a consumer asks for that key.
        sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) { nodes?.toTypedArray() }
        sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) { psiItems(nodes)?.map { it.virtualFile }?.toTypedArray() }
        // This is the item whose node comes first in the selection, whether it is a file or a
        // directory.
        sink.lazy(CommonDataKeys.VIRTUAL_FILE) { psiItems(nodes)?.firstOrNull()?.virtualFile }
        sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) { nodes?.mapNotNull { it.value as? PsiElement }?.toTypedArray() }
        sink.lazy(LangDataKeys.PSI_ELEMENT) { nodes?.firstNotNullOfOrNull { it.value as? PsiElement } }
        sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) { // first selected directory, else the directory of the first selected file
            val psiItems = psiItems(nodes)
            // A selected directory wins even when a file node comes before it. The result is null
            // when no item is a directory or a file with a containing directory.
            psiItems?.filterIsInstance<PsiDirectory>()?.firstOrNull()
                ?: psiItems?.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }
        }
        sink.lazy(PlatformCoreDataKeys.MODULE) {
            // A module is given only when all resolved items belong to one module; items from two
            // distinct modules yield null.
            psiItems(nodes)?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }?.distinct()?.singleOrNull()
        }
        sink.lazy(LangDataKeys.MODULE_CONTEXT) {
            // A module context is computed only for a single selected node.
            nodes?.singleOrNull()?.let {
                moduleContext(session.project, it.value)
            }
        }
        sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
            // Nodes with a null value are dropped, and an empty selection passes an empty array.
            val projectFileOrDirectories = nodes?.mapNotNull { it.value }.orEmpty()
            moduleContexts(session.project, projectFileOrDirectories.toTypedArray()).toTypedArray()
        }
        sink.lazy(ModuleGroup.ARRAY_DATA_KEY) { nodes?.mapNotNull { it.value as? ModuleGroup }?.toTypedArray() }
    }

    // Yields null unless the client has file write access
    private fun <T> withCheckingPermissions(session: ClientProjectSession, getter: () -> T): T? {
        val permissionManager = ClientPermissionManager.getInstance(session)

        // The getter is not invoked without write access, so the provider is never built.
        if (!permissionManager.hasFileWriteAccess()) {
            return null
        }

        return getter()
    }

    private fun deleteProvider(session: ClientProjectSession, nodes: List<ProjectViewNode<*>>?): DeleteProvider {
        // An empty selection gives an empty list, so both checks below are empty and the element
        // delete provider is used.
        val elements = psiItems(nodes).orEmpty()
        val moduleContexts = moduleContexts(session.project, elements.toTypedArray())
        val unloadedModules = getUnloadedModules(session.project, elements)

        return when {
            // A single module context or unloaded module content root anywhere in the selection
            // sends the whole selection to module deletion.
            moduleContexts.isNotEmpty() || unloadedModules.isNotEmpty() -> ModuleDeleteProvider.getInstance()
            else -> BackendProjectViewDeleteElementProvider
        }

    }

    /**
     * Only directories are checked as content roots of unloaded modules. Files are skipped, and
     * directories without an unloaded module or description are dropped.
     */
    private fun getUnloadedModules(project: Project, psiItems: List<PsiFileSystemItem>): List<UnloadedModuleDescription> {
        return psiItems
            .filterIsInstance<PsiDirectory>()
            .mapNotNull { directory ->
                ProjectRootsUtil.findUnloadedModuleByContentRoot(directory.virtualFile, project)?.let {
                    ModuleManager.getInstance(project).getUnloadedModuleDescription(it)
                }
            }
    }

    /**
     * Tries in order: the node value as a file-system item, then the containing file of a PSI
     * element value, then a lookup of the node's virtual file in the node's project. Returns null
     * if all three fail.
     */
    private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
        return node.value as? PsiFileSystemItem
            ?: (node.value as? PsiElement)?.containingFile
            ?: ((node as? ProjectViewNode<*>)?.virtualFile?.let {
                PsiUtilCore.findFileSystemItem(node.project, it)
            })
    }

    private fun psiItems(nodes: List<ProjectViewNode<*>>?): List<PsiFileSystemItem>? {
        // Nodes that resolve to nothing are dropped. If none resolve, the result is null rather
        // than an empty list.
        return nodes?.mapNotNull { findPsiFileSystemItem(it) }?.takeIf { it.isNotEmpty() }
    }
}
