// Stand-in for the host platform's shared executors.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
    private val executor: ExecutorService by lazy {
        Executors.newCachedThreadPool { Thread(it, "ApplicationImpl pooled thread").apply { isDaemon = true } }
    }

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = executor
}
