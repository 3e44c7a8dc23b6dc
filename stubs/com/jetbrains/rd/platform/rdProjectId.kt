// Stand-in for the rd platform's shortcut to the id under which a client knows a project.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

val Project.rdProjectId: RdProjectId get() = getOrCreateRdProjectId(this)
