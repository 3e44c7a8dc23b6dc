/*
 * Checks that ExitApplicationAfterDelay and ExitApplicationWithOptionsAfterDelay, when invoked,
 * both leave the application exited. exitsAfterDelay installs a fresh Application, runs the
 * suspend call to completion under runBlocking, and compares isExited before and after it.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExitApplicationAfterDelayTest {
    private fun exitsAfterDelay(exit: suspend () -> Unit) {
        val application = Application().also { ApplicationManager.setApplication(it) }
        assertFalse(application.isExited)
        runBlocking { exit() }
        assertTrue(application.isExited)
    }

    @Test
    fun `the application exits after the delay, with or without options`() {
        // Each instance is built with 10 and then invoked; the check only requires the exit to
        // have happened by the time the call returns.
        exitsAfterDelay { ExitApplicationAfterDelay(10)() }
        exitsAfterDelay { ExitApplicationWithOptionsAfterDelay(10)() }
    }
}
