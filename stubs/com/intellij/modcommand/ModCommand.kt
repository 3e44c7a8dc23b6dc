// Stand-in for the host platform's mod commands: what an intention asks to be done, by kind.
package com.intellij.modcommand

sealed interface ModCommand {
    companion object {
        @JvmStatic
        fun error(errorMessage: String): ModCommand = ModDisplayMessage(errorMessage)
    }
}

class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
    fun commands(): List<ModCommand> = commands
}

/** An error message to show. */
data class ModDisplayMessage(val messageText: String) : ModCommand

class ModUpdateSystemOptions : ModCommand
class ModShowConflicts : ModCommand
class ModChooseAction : ModCommand
class ModCopyToClipboard : ModCommand
class ModOpenUrl : ModCommand
class ModCreateFile : ModCommand
class ModDeleteFile : ModCommand
class ModMoveFile : ModCommand
class ModHighlight : ModCommand
class ModNavigate : ModCommand
class ModNothing : ModCommand
class ModStartRename : ModCommand
class ModStartTemplate : ModCommand
class ModUpdateFileText : ModCommand
class ModEditOptions : ModCommand
class ModUpdateReferences : ModCommand
