// Stand-in for the host platform's service container of a client session.
package com.intellij.openapi.client

internal class ClientSessionServices<S : Any>(private val session: S, private val sessionClass: Class<S>) {
    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> register(serviceClass: Class<T>, instance: T) {
        services[serviceClass] = instance
    }

    /**
     * Returns the session's service; a per-client service that a plug-in declares (the resource
     * META-INF/services/<interface> names its implementation) is made for this session on first use.
     */
    @Synchronized
    fun <T : Any> get(serviceClass: Class<T>): T? {
        // The platform declares client services in plugin descriptors, not META-INF/services.
        val service = services[serviceClass] ?: javaClass.classLoader.getResource("META-INF/services/" + serviceClass.name)?.let {
            val implementation = Class.forName(it.readText().trim())
            implementation.getDeclaredConstructor(sessionClass).newInstance(session).also { services[serviceClass] = it }
        }
        return serviceClass.cast(service)
    }
}
