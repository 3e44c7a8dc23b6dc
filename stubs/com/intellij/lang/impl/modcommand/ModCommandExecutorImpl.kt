// Stand-in for the host platform's default executor of mod commands: in a batch an error message fails with its
// text and the rest succeeds; the interactive run, which needs the host's editors, does nothing here.
package com.intellij.lang.impl.modcommand

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.openapi.editor.Editor

open class ModCommandExecutorImpl : ModCommandExecutor {
    override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult =
        if (command is ModDisplayMessage) ModCommandExecutor.Error(command.messageText)
        else ModCommandExecutor.Result.SUCCESS

    override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    }
}
