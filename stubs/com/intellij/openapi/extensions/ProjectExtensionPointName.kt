// Stand-in for the host platform's project-level extension point: every project sees the registered extensions.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project

class ProjectExtensionPointName<T : Any>(name: String) : ExtensionPointName<T>(name) {
    /**
     * Ignores project; the platform reads that project's own extension area.
     */
    fun getExtensions(project: Project): List<T> = extensionList
}
