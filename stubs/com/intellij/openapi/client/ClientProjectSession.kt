// Stand-in for the host platform's session of a client in one project: holds the client's project services.
package com.intellij.openapi.client

import com.intellij.openapi.project.Project

open class ClientProjectSession(val project: Project, val appSession: ClientAppSession) : ClientSession by appSession {
    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
        services[serviceClass] = instance
    }

    @Synchronized
    fun <T : Any> getService(serviceClass: Class<T>): T? = serviceClass.cast(services[serviceClass])
}
