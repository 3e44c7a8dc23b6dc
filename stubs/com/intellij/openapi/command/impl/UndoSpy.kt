// Stand-in for the host platform's undo spy: told of every project's commands, undoable actions and undos.
package com.intellij.openapi.command.impl

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

interface UndoSpy {
    fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy)
    fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType)
    fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean)
    fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean)
    fun commandMergerFlushed(project: Project?)

    companion object {
        /** The spies that plug-ins register. */
        val spies = CopyOnWriteArrayList<UndoSpy>()
    }
}
