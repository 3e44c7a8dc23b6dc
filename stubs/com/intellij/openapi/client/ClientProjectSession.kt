// Stand-in for the host platform's session of a client in one project: holds the client's project services.
package com.intellij.openapi.client

import com.intellij.openapi.project.Project

open class ClientProjectSession(val project: Project, val appSession: ClientAppSession) : ClientSession by appSession {
    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
        services[serviceClass] = instance
    }

    /**
     * Returns the session's service; a per-client project service that a plug-in declares (the resource
     * META-INF/services/<interface> names its implementation) is made for this session on first use.
     */
    @Synchronized
    fun <T : Any> getService(serviceClass: Class<T>): T? {
        val service = services[serviceClass] ?: javaClass.classLoader.getResource("META-INF/services/" + serviceClass.name)?.let {
            val implementation = Class.forName(it.readText().trim())
            implementation.getDeclaredConstructor(ClientProjectSession::class.java).newInstance(this).also { services[serviceClass] = it }
        }
        return serviceClass.cast(service)
    }
}
