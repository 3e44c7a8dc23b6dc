// Stand-in for the host platform's application starters, found by their command.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import java.util.concurrent.ConcurrentHashMap

interface ApplicationStarter {
    val requiredModality: Int get() = NOT_IN_EDT
    /**
     * True here; the platform's default is false.
     */
    val isHeadless: Boolean get() = true
    val canProcessExternalCommandLine: Boolean get() = false

    fun premain(args: List<String>) {}

    fun main(args: List<String>)

    suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult = CliResult(1, null)

    companion object {
        const val NOT_IN_EDT: Int = 0
        const val ANY_MODALITY: Int = 1
        private val starters = ConcurrentHashMap<String, ApplicationStarter>()

        // The platform finds starters through its appStarter extension point instead.
        fun register(command: String, starter: ApplicationStarter) {
            starters[command] = starter
        }

        fun findStarter(command: String): ApplicationStarter? = starters[command]
    }
}

abstract class ModernApplicationStarter : ApplicationStarter {
    abstract suspend fun start(args: List<String>)

    final override fun main(args: List<String>) = throw UnsupportedOperationException()
}
