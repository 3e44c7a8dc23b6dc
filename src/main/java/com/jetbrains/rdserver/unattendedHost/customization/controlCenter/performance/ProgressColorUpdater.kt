/*
 * Maps a metrics status to a green, yellow or red color and writes it into a progress bar's color
 * property when apply is called.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.jetbrains.ide.model.uiautomation.BeProgress
import com.jetbrains.ide.model.uiautomation.BeProgressColor
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus

internal class ProgressColorUpdater(
    private val progress: BeProgress,
    private val status: MetricsStatus
) {
    fun apply() {
        // The when is used as a value, so it must cover every MetricsStatus entry; adding a status
        // requires a branch here.
        progress.color.set(
            when (status) {
                MetricsStatus.NORMAL -> BeProgressColor.Green
                // Both warning statuses share yellow.
                MetricsStatus.WARNING,
                MetricsStatus.WARNING_RESOURCES_LOW,
                    -> BeProgressColor.Yellow
                MetricsStatus.DANGER,
                MetricsStatus.DANGER_RESOURCES_CRITICAL,
                    -> BeProgressColor.Red
            }
        )
    }
}
