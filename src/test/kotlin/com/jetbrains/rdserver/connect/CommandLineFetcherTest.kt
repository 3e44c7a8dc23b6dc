/*
 * Starts a real sleep process and checks that CommandLineFetcher reports its command line from its
 * pid.
 */
package com.jetbrains.rdserver.connect

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandLineFetcherTest {
    @Test
    fun `fetches the command line of a live process`() {
        val process = ProcessBuilder("sleep", "30").start()
        try {
            val commandLine = runBlocking { CommandLineFetcher(process.pid().toInt()).fetch() }
            // Only the tail is compared, and the process is destroyed in finally so it never
            // outlives the test.
            assertTrue(commandLine.endsWith("sleep 30"), commandLine)
        }
        finally {
            process.destroy()
        }
    }
}
