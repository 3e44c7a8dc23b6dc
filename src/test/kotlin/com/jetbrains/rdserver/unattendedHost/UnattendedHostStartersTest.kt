/*
 * Checks that both unattended-host starters turn on unattended mode and open an endpoint that
 * accepts a socket connection. startAndConnect calls premain and then start, in that order, then
 * parses remoteDevDirectLink as a URI and connects to its host and port. RecordingStarter keeps
 * the arguments its premain and start calls receive, so the test can see what the universal
 * starter passed on.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedHostStartersTest {
    private class RecordingStarter : ModernApplicationStarter() {
        var premainArgs: List<String>? = null
        var startArgs: List<String>? = null
        override fun premain(args: List<String>) { premainArgs = args }
        override suspend fun start(args: List<String>) { startArgs = args }
    }

    private fun startAndConnect(starter: UnattendedHostUniversalStarter, args: List<String>) {
        ApplicationManager.setApplication(Application())
        starter.premain(args)
        runBlocking { starter.start(args) }
        val manager = UnattendedModeManagerImpl.getInstance()
        assertTrue(manager.isUnattendedMode)
        // The link must be present; !! throws if it is null.
        val link = URI(manager.remoteDevDirectLink()!!)
        Socket(link.host, link.port).use { assertTrue(it.isConnected) }
    }

    @Test
    fun `universal starter strips its port and address, runs the delegate with the rest and opens the endpoint there`() {
        val delegate = RecordingStarter()
        // Registered under "delegate", the name that appears first in the arguments left after the
        // starter's own options.
        ApplicationStarter.register("delegate", delegate)
        startAndConnect(UnattendedHostUniversalStarter(), listOf("unattended-host", "-p", "0", "-l", "127.0.0.1", "delegate", "file.txt"))
        val link = URI(UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!)
        assertEquals("127.0.0.1", link.host)
        assertTrue(link.port != 5995)
        // premain and start both receive the leftover arguments, without the starter's own name or
        // options.
        assertEquals(listOf("delegate", "file.txt"), delegate.premainArgs)
        assertEquals(listOf("delegate", "file.txt"), delegate.startArgs)
    }

    @Test
    fun `no-lobby starter opens the endpoint on the default port`() {
        startAndConnect(UnattendedHostNoLobbyStarter(), listOf("unattended-host-no-lobby"))
        // No port option is given, and the link is expected to end with ":5995".
        assertTrue(UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!.endsWith(":5995"))
    }
}
