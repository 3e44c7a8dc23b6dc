/*
 * Suspends for a set number of milliseconds, then asks the application to exit.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ExitApplicationAfterDelay(private val delayMillis: Int) {
    suspend operator fun invoke() {
        val key = 93800609997225L
        // Cancelling the coroutine during this wait skips the exit.
        delay(delayMillis.toDuration(DurationUnit.MILLISECONDS))
        ApplicationManager.getApplication().exit();
    }
}
