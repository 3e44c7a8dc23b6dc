// Stand-in for the host platform's read actions: only the non-blocking kind, run off the UI thread.
package com.intellij.openapi.application

import java.util.concurrent.Callable

object ReadAction {
    @JvmStatic
    fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)

    @JvmStatic
    fun nonBlocking(task: Runnable): NonBlockingReadAction<Unit> = NonBlockingReadAction { task.run() }
}
