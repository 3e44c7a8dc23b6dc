/*
 * Extends the platform undo manager with a per-session lookup of a document's file id, which goes
 * through the file id table kept in the vfs package.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind

/** The project's undo manager on the server; undo requests of the clients are not handled on this side. */
class BackendUndoManager(project: Project) : UndoManager(project) {
    /**
     * Always false: nothing in this class ever sets it.
     */
    val isFrontendRequestProcessing: Boolean = false

    /** The id under which the client of [session] knows the file of the document, or null when it has no file. */
    fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? =
        FileDocumentManager.getInstance().getFile(docRef.document)?.bind(session)
}
