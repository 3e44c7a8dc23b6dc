// Stand-in for the host platform's non-blocking read action: computes on the executor it is submitted to,
// then hands the result to the UI thread; once expired it does neither.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.function.BooleanSupplier
import java.util.function.Consumer
import javax.swing.SwingUtilities

class NonBlockingReadAction<T>(private val task: Callable<T>) {
    private val expireConditions = CopyOnWriteArrayList<BooleanSupplier>()
    private var uiConsumer: Consumer<in T>? = null

    private val isExpired: Boolean get() = expireConditions.any { it.asBoolean }

    fun expireWhen(condition: BooleanSupplier): NonBlockingReadAction<T> = apply { expireConditions.add(condition) }

    /** The documents here have no uncommitted changes. */
    fun withDocumentsCommitted(project: Project): NonBlockingReadAction<T> = this

    /**
     * Modality ignored here, unlike the platform's.
     */
    fun finishOnUiThread(modality: ModalityState, consumer: Consumer<in T>): NonBlockingReadAction<T> = apply { uiConsumer = consumer }

    /**
     * Runs without a read lock and never restarts on a write, unlike the platform's.
     */
    fun submit(executor: Executor) = executor.execute {
        if (isExpired) return@execute
        val result = task.call()
        uiConsumer?.let { SwingUtilities.invokeLater { if (!isExpired) it.accept(result) } }
    }
}
