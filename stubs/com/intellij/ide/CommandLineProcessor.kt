// Stand-in for the host platform's processor of command lines sent by another launch: the host opens nothing here.
package com.intellij.ide

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object CommandLineProcessor {
    class Result(val future: Deferred<CliResult>)

    fun processExternalCommandLine(args: List<String>, currentDirectory: String?): Result =
        Result(CompletableDeferred(CliResult(0, null)))
}
