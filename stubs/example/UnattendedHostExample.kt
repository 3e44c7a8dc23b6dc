// Example: does the host program's part of the start. It sets up the stand-in application, registers the two
// host starters under commands of its own, runs the one that the first argument names (the universal starter when
// none is given) with premain(args) and start(args), args[0] being that command, and keeps the process alive
// until the application exits or the process is stopped.
package example

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostNoLobbyStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostUniversalStarter
import kotlinx.coroutines.runBlocking

const val UNIVERSAL_COMMAND = "unattended-host"
const val NO_LOBBY_COMMAND = "unattended-host-no-lobby"

fun main(args: Array<String>) {
    val application = Application(isHeadlessEnvironment = true)
    ApplicationManager.setApplication(application)
    ApplicationStarter.register(UNIVERSAL_COMMAND, UnattendedHostUniversalStarter())
    ApplicationStarter.register(NO_LOBBY_COMMAND, UnattendedHostNoLobbyStarter())

    val command = args.firstOrNull() ?: UNIVERSAL_COMMAND
    val starter = ApplicationStarter.findStarter(command) as? ModernApplicationStarter
        ?: error("No starter for the command '$command'")
    val starterArgs = listOf(command) + args.drop(1)
    starter.premain(starterArgs)
    runBlocking { starter.start(starterArgs) }
    application.awaitExit()
}
