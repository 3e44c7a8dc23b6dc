// Stand-in for the host platform's project-level session of a client.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

open class ClientProjectSession(val project: Project, val clientId: ClientId)
