// Stand-in for the host platform's session of a client in one project: holds the client's project services.
package com.intellij.openapi.client

import com.intellij.openapi.project.Project

open class ClientProjectSession(val project: Project, val appSession: ClientAppSession) : ClientSession by appSession {
    private val services = ClientSessionServices(this, ClientProjectSession::class.java)

    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) = services.register(serviceClass, instance)

    fun <T : Any> getService(serviceClass: Class<T>): T? = services.get(serviceClass)
}
