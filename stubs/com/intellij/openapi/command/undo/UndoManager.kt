// Stand-in for the host platform's undo manager of a project: tells the undo spies of each undoable action.
package com.intellij.openapi.command.undo

import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.project.Project

abstract class UndoManager(protected val project: Project) {
    /**
     * Fixed false here; the platform returns true while an undo runs.
     */
    open val isUndoInProgress: Boolean get() = false
    open val isRedoInProgress: Boolean get() = false

    fun undoableActionPerformed(action: UndoableAction) =
        UndoSpy.spies.forEach { it.undoableActionAdded(project, action, UndoableActionType.EDIT) }

    companion object {
        fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)!!
    }
}
