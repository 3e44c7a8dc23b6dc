// Stand-in for the platform's start of a coroutine on the UI thread for as long as a lifetime lives.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Lifetime.launchOnUi(action: suspend CoroutineScope.() -> Unit): Job {
    val job = CoroutineScope(Dispatchers.EDT).launch(block = action)
    onTermination { job.cancel() }
    return job
}
