/*
 * Runs shared remote-dev setup, then hands the launch to another starter named by the first
 * remaining argument, or to the plain IDE starter if none is named or found. Both premain and
 * start run the shared setup first. The starter's own command word is dropped and remote-dev
 * options are stripped before anything reaches the delegate. start also calls an overridable hook,
 * then awaits a modern delegate directly or runs a classic one's main in a context matching its
 * required modality.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.DefaultPorts
import com.jetbrains.rdserver.ports.PortSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {

    // Skips the starter command itself and removes the remote-dev specific options
    private fun getCleanedArguments(args: List<String>): List<String> =
        UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

    /**
     * A first argument that names no registered starter also falls back to IdeStarter; that
     * argument is still passed on to the delegate.
     */
    private fun getDelegateStarter(args: List<String>): ApplicationStarter {
        val productNameSpecified = args.getOrNull(0)
        return productNameSpecified?.let { ApplicationStarter.findStarter(it) } ?: IdeStarter()
    }

    override fun premain(args: List<String>) {
        UnattendedStarterUtil.premain()
        val cleanedArgs = getCleanedArguments(args)
        getDelegateStarter(cleanedArgs).premain(cleanedArgs)
    }

    open val defaultPort: PortSpec = DefaultPorts.UNATTENDED_HOST

    /**
     * Receives the cleaned arguments after the shared setup and before the delegate is looked up.
     */
    open suspend fun beforeDelegatingInStart(args: List<String>) {
    }

    override suspend fun start(args: List<String>) {
        // Unlike the delegate, this setup still sees the remote-dev options.
        UnattendedStarterUtil.start(defaultPort, args.drop(1))
        val cleanedArgs = getCleanedArguments(args)
        beforeDelegatingInStart(cleanedArgs)
        val starter = getDelegateStarter(cleanedArgs)
        if (starter is ModernApplicationStarter) {
            starter.start(cleanedArgs)
            return
        }

        // Only NOT_IN_EDT leaves the caller's context as is; every other value runs main on the
        // EDT.
        val context = when (starter.requiredModality) {
            ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
            ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
            else -> Dispatchers.EDT
        }
        withContext(context) {
            starter.main(cleanedArgs)
        }
    }

    override val isHeadless: Boolean = false

    override val canProcessExternalCommandLine: Boolean
        get() = true

    /**
     * External command lines are cleaned the same way, and the result waits until the processor's
     * future completes.
     */
    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
        CommandLineProcessor.processExternalCommandLine(getCleanedArguments(args), currentDirectory).future.await()
}
