/*
 * Checks at run time that the installation home exists.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.logger
import java.nio.file.Files
import java.nio.file.Path

internal object CustomInstallPathHelper {
    /** Warns when the host runs from an installation folder that is not there. */
    fun checkPath() {
        val homePath = Path.of(PathManager.getHomePath())
        // Only logs a warning. A path that exists but is a file also counts as not found.
        if (!Files.isDirectory(homePath)) {
            logger<CustomInstallPathHelper>().warn("Installation folder not found: $homePath")
        }
    }
}
