// Stand-in for the host platform's target of a console hyperlink.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

fun interface HyperlinkInfo {
    fun navigate(project: Project)

    fun includeInOccurenceNavigation(): Boolean = true
}
