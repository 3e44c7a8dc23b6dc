package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.ProjectModel

/** The project's model in the client's protocol, which the connection registers with the project session. */
val ClientProjectSession.protocolModel: ProjectModel
    get() = getService(ProjectModel::class.java)!!
