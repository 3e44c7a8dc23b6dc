// Stand-in for the host platform's command processor: runs a command and tells the undo spies of its start and end.
package com.intellij.openapi.command

import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.project.Project
import com.intellij.util.application

open class CommandProcessor {
    var currentCommandName: String? = null
        private set
    /**
     * Always false here; the IntelliJ Platform sets it while an undo-transparent action runs.
     */
    var isUndoTransparentActionInProgress: Boolean = false
        private set

    fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
        currentCommandName = name
        try {
            UndoSpy.spies.forEach { it.commandStarted(project, UndoConfirmationPolicy.DEFAULT) }
            command.run()
            UndoSpy.spies.forEach { it.commandFinished(project, name, groupId, false) }
        } finally {
            currentCommandName = null
        }
    }

    companion object {
        fun getInstance(): CommandProcessor = application.getService(CommandProcessor::class.java)!!
    }
}
