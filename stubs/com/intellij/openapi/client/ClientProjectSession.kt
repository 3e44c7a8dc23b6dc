// Stand-in for the host platform's project-level session of a client: its project, in the client's application-level session.
package com.intellij.openapi.client

import com.intellij.openapi.project.Project

open class ClientProjectSession(val appSession: ClientAppSession, val project: Project)
