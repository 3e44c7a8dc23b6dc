/*
 * Looks up a live process by pid through ProcessHandle and reports its command line, through one
 * shared instance.
 */
package com.jetbrains.rdserver.portForwarding.utils

/** Reads what the operating system tells of a live process. */
class ProcessInfoUtil private constructor() {
    class ProcessInfo(val pid: Int, val commandLine: String)

    fun get(pid: Int): ProcessInfo {
        /**
         * A pid with no live process throws IllegalArgumentException instead of returning null.
         */
        val process = ProcessHandle.of(pid.toLong()).orElseThrow { IllegalArgumentException("No process $pid") }
        /**
         * The command line is empty when the system does not report it.
         */
        return ProcessInfo(pid, process.info().commandLine().orElse(""))
    }

    companion object {
        val forCurrentOs: ProcessInfoUtil = ProcessInfoUtil()
    }
}
