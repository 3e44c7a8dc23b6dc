// Stand-in for the host platform's provider of console filters, an extension point.
package com.intellij.execution.filters

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface ConsoleFilterProvider {
    fun getDefaultFilters(project: Project): Array<Filter>

    companion object {
        // The platform's name has a com.intellij. prefix.
        @JvmField
        val FILTER_PROVIDERS = ExtensionPointName<ConsoleFilterProvider>("consoleFilterProvider")
    }
}
