// Stand-in for the host platform's paths: the home is the working folder, the configuration lies in its config/ folder.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
    @JvmStatic
    fun getHomePath(): String = System.getProperty("user.dir")

    @JvmStatic
    fun getConfigDir(): Path = Path.of(getHomePath(), "config")
}
