// Stand-in for the host platform's SystemInfoRt: which operating system this runs on.
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField
  val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")

  @JvmField
  val isUnix: Boolean = !isWindows
}
