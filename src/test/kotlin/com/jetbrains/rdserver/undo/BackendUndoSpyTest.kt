/*
 * Checks that BackendUndoSpy, registered in UndoSpy.spies, turns a project's commands into patch
 * items for a remote session's RdPatchEngine. Before each test a remote and a local session are
 * added, and the patches each engine emits are collected into patches and localPatches; after each
 * test the spy is removed and the lifetime ends. A command yields one list: a start, one update
 * per undoable action, a descriptor update naming the group, and a finish.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class BackendUndoSpyTest {
    private val lifetime = LifetimeDefinition()
    private val project = Project()
    /**
     * Bound to project, so commands of any other Project push nothing.
     */
    private val spy = BackendUndoSpy(project)
    private val session = ClientAppSession()
    private val local = ClientAppSession(clientId = ClientId.localId, isLocal = true)
    private val patches = ArrayList<List<RdPatchItem>>()
    private val localPatches = ArrayList<List<RdPatchItem>>()
    private val commands get() = CommandProcessor.getInstance()

    @BeforeEach
    fun connectClient() {
        ApplicationManager.setApplication(Application())
        // The spy is registered before any command runs; a command executed without it in spies
        // reaches no engine.
        UndoSpy.spies.add(spy)
        ClientSessionsManager.addSession(lifetime, session)
        (session.getEngine() as RdPatchEngine).patches.advise(lifetime) { patches.add(it) }
        ClientSessionsManager.addSession(lifetime, local)
        (local.getEngine() as RdPatchEngine).patches.advise(lifetime) { localPatches.add(it) }
    }

    @AfterEach
    fun disconnectClient() {
        UndoSpy.spies.remove(spy)
        lifetime.terminate()
    }

    /**
     * An undoable action on the file's document, not global; it reaches the client as an "EDIT"
     * update with the file's id.
     */
    private fun edit(file: VirtualFile) = object : UndoableAction {
        override val affectedDocuments = arrayOf<DocumentReference?>(DocumentReference(FileDocumentManager.getInstance().getDocument(file)))
        override val isGlobal = false
    }

    @Test
    fun `a command with an undoable action reaches the remote client's patch engine as start, update and finish, not the local session's, markup held back until then`() {
        val file = VirtualFile()
        val document = FileDocumentManager.getInstance().getDocument(file)
        val suppressor = BackendMarkupSuppressors.getInstance(session).globalSuppressor
        commands.executeCommand(project, {
            // Inside the command the remote session's markup is held back.
            assertTrue(suppressor.isSuppressed)
            UndoManager.getInstance(project).undoableActionPerformed(edit(file))
        }, "Typing", document)

        // The id the client knows the file by, used in the expected updates.
        val fileId = file.bind(session)
        val projectId = getOrCreateRdProjectId(project)
        assertEquals(listOf(listOf(
            RdCmdItem(RdPatchCmdDescriptorStart("Typing", null, projectId)),
            RdCmdItem(RdPatchUndoableActionUpdate("EDIT", listOf(fileId), false, projectId)),
            RdCmdItem(RdPatchCmdDescriptorUpdate("Typing", RdDocGroupId(fileId), projectId)),
            RdCmdItem(RdPatchCmdDescriptorFinish(projectId))
        )), patches)
        assertEquals(emptyList<List<RdPatchItem>>(), localPatches)
        // An empty invokeAndWait lets queued EDT tasks run, so suppression ends only after those
        // tasks, not when the command returns.
        SwingUtilities.invokeAndWait {}
        assertFalse(suppressor.isSuppressed)
    }

    @Test
    fun `a finished command's update names its group, a transparent one whatever its group`() {
        // One empty command per group, so each list is start, update and finish, and the update
        // always sits at index 1.
        val groups = listOf(EditorActionUtil.EDIT_COMMAND_GROUP, EditorActionUtil.DELETE_COMMAND_GROUP, "group", 7, DocCommandGroupId(), Any())
        groups.forEach { commands.executeCommand(project, {}, "", it) }
        spy.commandStarted(project, UndoConfirmationPolicy.DEFAULT)
        // Finishing with true makes the group transparent: the update names RdTrnspGroupId
        // although the group is "group".
        spy.commandFinished(project, "", "group", true)

        val ids = patches.map { ((it[1] as RdCmdItem).descriptor as RdPatchCmdDescriptorUpdate).groupId }
        assertTrue(ids[0] is RdEdtGroupId)
        assertTrue(ids[1] is RdDelGroupId)
        // A plain DocCommandGroupId and an arbitrary object map to no group at all.
        assertEquals(listOf(RdStringGroupId("group"), RdIntGroupId(7), null, null), ids.subList(2, 6))
        assertTrue(ids[6] is RdTrnspGroupId)
    }

    @Test
    fun `another project's command, an action outside a command and an undo push nothing`() {
        // A command on another Project is ignored by a spy bound to project.
        commands.executeCommand(Project(), {}, "Other", null)
        // An action performed outside any command pushes nothing.
        UndoManager.getInstance(project).undoableActionPerformed(edit(VirtualFile()))
        spy.undoRedoPerformed(project, null, true)

        assertEquals(emptyList<List<RdPatchItem>>(), patches)
        // The engine has no open session left after any of these calls.
        assertNull((session.getEngine() as RdPatchEngine).currentSession)
    }
}
