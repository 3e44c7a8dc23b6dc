// Stand-in for the rd platform's ids of projects: each project gets one id, the same on every call.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.WeakHashMap

private val projectIds = WeakHashMap<Project, RdProjectId>()

fun getOrCreateRdProjectId(project: Project): RdProjectId = synchronized(projectIds) {
    projectIds.getOrPut(project) { RdProjectId(projectIds.size + 1) }
}
