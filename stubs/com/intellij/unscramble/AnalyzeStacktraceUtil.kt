// Stand-in for the host platform's stack-trace analysis: the extension point of stack-trace filters.
package com.intellij.unscramble

import com.intellij.execution.filters.Filter
import com.intellij.openapi.extensions.ProjectExtensionPointName

object AnalyzeStacktraceUtil {
    @JvmField
    val EP_NAME = ProjectExtensionPointName<Filter>("analyzeStacktraceFilter")
}
