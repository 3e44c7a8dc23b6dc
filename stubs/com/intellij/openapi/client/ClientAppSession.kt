// Stand-in for the host platform's application-level session of a client: holds the client's services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId

open class ClientAppSession(
    val isController: Boolean = false,
    override val clientId: ClientId = ClientId("Client"),
    override val isLocal: Boolean = false,
) : ClientSession {
    override val isGuest: Boolean get() = !isLocal && !isController
    val isRemote: Boolean get() = !isLocal

    /** A session here lasts as long as the process. */
    val isDisposed: Boolean get() = false

    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
        services[serviceClass] = instance
    }

    /**
     * Returns the session's service; a per-client service that a plug-in declares (the resource
     * META-INF/services/<interface> names its implementation) is made for this session on first use.
     */
    @Synchronized
    fun <T : Any> getService(serviceClass: Class<T>): T? {
        val service = services[serviceClass] ?: javaClass.classLoader.getResource("META-INF/services/" + serviceClass.name)?.let {
            val implementation = Class.forName(it.readText().trim())
            implementation.getDeclaredConstructor(ClientAppSession::class.java).newInstance(this).also { services[serviceClass] = it }
        }
        return serviceClass.cast(service)
    }
}
