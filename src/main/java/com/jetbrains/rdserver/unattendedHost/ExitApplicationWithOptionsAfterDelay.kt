/*
 * Waits the given milliseconds, then exits the application through the three-flag exit overload.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ExitApplicationWithOptionsAfterDelay(private val delayMillis: Int) {
    suspend operator fun invoke() {
        val key = 27203979525217L
        delay(delayMillis.toDuration(DurationUnit.MILLISECONDS))
        // All three exit options are passed as true, unlike the no-argument exit.
        ApplicationManager.getApplication().exit(true, true, true);
    }
}
