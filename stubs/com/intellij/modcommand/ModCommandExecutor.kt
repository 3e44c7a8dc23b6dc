// Stand-in for the host platform's executor of mod commands, with the outcome of a batch run.
package com.intellij.modcommand

import com.intellij.openapi.editor.Editor

interface ModCommandExecutor {
    fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

    fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?)

    interface BatchExecutionResult

    enum class Result : BatchExecutionResult { SUCCESS }

    data class Error(val message: String) : BatchExecutionResult
}
