// Stand-in for the host platform's helper that cancels a job when a disposable is disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

/**
 * The hook stays registered after the job completes, while the platform's helper removes it then.
 */
fun Job.cancelOnDispose(disposable: Disposable) = Disposer.register(disposable) { cancel() }
