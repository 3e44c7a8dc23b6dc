/*
 * Checks that ProgressColorUpdater colours a progress by metrics status: NORMAL green, both
 * warning statuses yellow, both danger statuses red.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.BeProgressColor
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.util.reactive.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProgressColorUpdaterTest {
    @Test
    fun `colours the progress by the metric's status`() {
        val expected = mapOf(
            MetricsStatus.NORMAL to BeProgressColor.Green,
            MetricsStatus.WARNING to BeProgressColor.Yellow,
            MetricsStatus.WARNING_RESOURCES_LOW to BeProgressColor.Yellow,
            MetricsStatus.DANGER to BeProgressColor.Red,
            MetricsStatus.DANGER_RESOURCES_CRITICAL to BeProgressColor.Red,
        )
        // One progress is reused; each apply overwrites its colour, so each assertion checks only
        // the status just applied.
        val progress = BeProgress(Property(BeProgressColor.Green))
        for ((status, color) in expected) {
            ProgressColorUpdater(progress, status).apply()
            // The status name is the failure message, so a failure shows which status was mapped
            // wrongly.
            assertEquals(color, progress.color.value, status.name)
        }
    }
}
