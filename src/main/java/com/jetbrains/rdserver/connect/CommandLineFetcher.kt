/*
 * Fetches the command line of the process with this pid through the current OS's process-info
 * utility.
 */
package com.jetbrains.rdserver.connect

import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil

internal class CommandLineFetcher(val pid: Int) {
    suspend fun fetch(): String {
        return ProcessInfoUtil.forCurrentOs.get(pid).commandLine
    }
}
