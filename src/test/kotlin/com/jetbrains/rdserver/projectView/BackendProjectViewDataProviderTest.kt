/*
 * Checks what the backend project view's data provider offers for a selection of tree nodes, in a
 * small in-memory project whose only module is rooted at a bare virtual file. Each test builds
 * nodes over PSI files, directories, module groups or plain values. `select` wraps them in a
 * project session and a selection that a hand-made data snapshot hands out, then runs the provider
 * into a `Sink`. Assertions read the sink key by key, and the session's controller flag decides
 * whether write providers appear.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDeleteElementProvider
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class BackendProjectViewDataProviderTest {
    private class TestProject : Project() {
        val moduleManager = ModuleManager()

        /**
         * Returns the module manager when asked for `ModuleManager` and null for any other
         * service, so the provider finds modules only through this manager.
         */
        override fun <T : Any> getService(serviceClass: Class<T>): T? = serviceClass.cast(moduleManager.takeIf { serviceClass == ModuleManager::class.java })
    }

    /** Keeps what the provider puts first under each key, as the host does, and answers a lazy entry when read. */
    private class Sink : DataSink {
        private val data = HashMap<String, () -> Any?>()

        override fun <T : Any> set(key: DataKey<T>, data: T?) = lazy(key) { data }
        /**
         * putIfAbsent keeps the first entry for a key and drops any later set, lazy or lazyNull
         * for it, so a null put first hides a value put after it.
         */
        override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) { this.data.putIfAbsent(key.name, data) }
        override fun <T : Any> lazyNull(key: DataKey<T>) = lazy(key) { null }

        @Suppress("UNCHECKED_CAST")
        operator fun <T : Any> get(key: DataKey<T>): T? = data[key.name]?.invoke() as T?
    }

    /**
     * JUnit makes a new instance for each test, so every test starts from this fixture: the
     * module's root, a directory under it and a file in that directory.
     */
    private val project = TestProject()
    private val root = VirtualFile()
    private val module = Module(root)
    private val dir = PsiDirectory(project, VirtualFile(root))
    private val file = PsiFile(project, VirtualFile(dir.virtualFile), dir)

    init {
        // The application is set before any node or provider runs, and the module is added so the
        // manager lists it with `root` as its content root.
        ApplicationManager.setApplication(Application())
        project.moduleManager.modules.add(module)
    }

    private fun node(value: Any, file: VirtualFile? = null): AbstractTreeNode<*> = object : ProjectViewNode<Any>(project, value) {
        override val virtualFile = file
    }

    /**
     * The snapshot answers only the project session and the selection, and null for every other
     * key. With controller false the app session is not the controller, which the second test
     * pairs with having no write providers.
     */
    private fun select(vararg nodes: AbstractTreeNode<*>, controller: Boolean = true): Sink {
        val session = ClientProjectSession(project, ClientAppSession(isController = controller))
        val selection = BackendProjectViewSelection(nodes.toList())
        val snapshot = object : DataSnapshot {
            override fun <T : Any> get(key: DataKey<T>): T? = key.name.let {
                if (it == BackendDataKeys.PROJECT_SESSION.name) session else if (it == BackendDataKeys.PROJECT_VIEW_SELECTION.name) selection else null
            } as T?
        }
        return Sink().also { BackendProjectViewDataProvider().dataSnapshot(it, snapshot) }
    }

    /**
     * Three nodes of different kinds show which keys take every node and which keep only those
     * with a file or PSI element.
     */
    @Test
    fun `a selection of a file, a directory and a module group yields its items, view and providers`() {
        val group = ModuleGroup(listOf("group"))
        val nodes = arrayOf(node(file), node(dir), node(group))
        val sink = select(*nodes)

        // Only the selected directory is a directory of the IDE view; the file's parent is not
        // added for it.
        assertArrayEquals(arrayOf(dir), sink[LangDataKeys.IDE_VIEW]!!.getDirectories())
        assertNotNull(sink[PlatformDataKeys.COPY_PROVIDER])
        assertNotNull(sink[PlatformDataKeys.CUT_PROVIDER])
        assertNotNull(sink[PlatformDataKeys.PASTE_PROVIDER])
        assertSame(BackendProjectViewDeleteElementProvider, sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER])
        // With several nodes there is no single selected item, while the arrays keep the order of
        // the selection.
        assertNull(sink[PlatformCoreDataKeys.SELECTED_ITEM])
        assertArrayEquals(nodes, sink[PlatformCoreDataKeys.SELECTED_ITEMS])
        assertArrayEquals(nodes, sink[CommonDataKeys.NAVIGATABLE_ARRAY])
        // The module group has no file, so the array holds two files and the single file key takes
        // the first one.
        assertArrayEquals(arrayOf(file.virtualFile, dir.virtualFile), sink[PlatformDataKeys.VIRTUAL_FILE_ARRAY])
        assertSame(file.virtualFile, sink[CommonDataKeys.VIRTUAL_FILE])
        assertArrayEquals(arrayOf(file, dir), sink[LangDataKeys.PSI_ELEMENT_ARRAY])
        assertSame(file, sink[LangDataKeys.PSI_ELEMENT])
        // The second test shows this is also the file's parent when only the file is selected.
        assertSame(dir, sink[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])
        assertSame(module, sink[PlatformCoreDataKeys.MODULE])
        // No selected node is a module's content root, so there is no module context; the third
        // test selects the root and gets one.
        assertNull(sink[LangDataKeys.MODULE_CONTEXT])
        assertArrayEquals(emptyArray<Module>(), sink[LangDataKeys.MODULE_CONTEXT_ARRAY])
        assertArrayEquals(arrayOf(group), sink[ModuleGroup.ARRAY_DATA_KEY])
    }

    /**
     * A session that is not the controller gets no write providers, but still gets the paste
     * target.
     */
    @Test
    fun `without write access there is no copy, cut, paste or delete provider`() {
        val sink = select(node(file), controller = false)

        assertNull(sink[PlatformDataKeys.COPY_PROVIDER])
        assertNull(sink[PlatformDataKeys.CUT_PROVIDER])
        assertNull(sink[PlatformDataKeys.PASTE_PROVIDER])
        assertNull(sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER])
        assertSame(dir, sink[LangDataKeys.PASTE_TARGET_PSI_ELEMENT])
    }

    @Test
    fun `a module's or an unloaded module's content root gets the module delete provider`() {
        // This directory wraps the module's own root, so its module is also the module context.
        val moduleRoot = select(node(PsiDirectory(project, root)))
        assertSame(ModuleDeleteProvider.getInstance(), moduleRoot[PlatformDataKeys.DELETE_ELEMENT_PROVIDER])
        assertSame(module, moduleRoot[LangDataKeys.MODULE_CONTEXT])

        val unloadedRoot = VirtualFile()
        // The unloaded module is known only by its name and root, and only this test's project
        // holds it.
        project.moduleManager.unloadedModules.add(UnloadedModuleDescription("unloaded", unloadedRoot))
        val unloaded = select(node(PsiDirectory(project, unloadedRoot)))
        assertSame(ModuleDeleteProvider.getInstance(), unloaded[PlatformDataKeys.DELETE_ELEMENT_PROVIDER])
    }

    @Test
    fun `a node's file is its element's, its element's file, or found by its virtual file`() {
        val element = object : PsiElement {
            override val project: Project = this@BackendProjectViewDataProviderTest.project
            override val containingFile = file
        }
        // A PSI element that is not a file gives the file that contains it.
        assertSame(file.virtualFile, select(node(element))[CommonDataKeys.VIRTUAL_FILE])
        // A plain string value has no element, so the node's own virtual file is used.
        assertSame(dir.virtualFile, select(node("folder", dir.virtualFile))[CommonDataKeys.VIRTUAL_FILE])
        val fileless = object : PsiElement {
            override val project: Project = this@BackendProjectViewDataProviderTest.project
            override val containingFile: PsiFile? = null
        }
        // An element without a containing file falls back to the node's virtual file.
        assertSame(dir.virtualFile, select(node(fileless, dir.virtualFile))[CommonDataKeys.VIRTUAL_FILE])
    }
}
