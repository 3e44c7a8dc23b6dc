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

    private val services = ClientSessionServices(this, ClientAppSession::class.java)

    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) = services.register(serviceClass, instance)

    fun <T : Any> getService(serviceClass: Class<T>): T? = services.get(serviceClass)
}
