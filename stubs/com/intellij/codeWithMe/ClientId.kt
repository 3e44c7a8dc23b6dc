// Stand-in for the host platform's id of a client, current per thread and carried in a coroutine context.
package com.intellij.codeWithMe

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

data class ClientId(val value: String) {
    companion object {
        val localId = ClientId("local")
        private val currentId = ThreadLocal<ClientId?>()

        val current: ClientId get() = currentId.get() ?: localId

        fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
            val old = swap(clientId)
            try {
                return action()
            } finally {
                swap(old)
            }
        }

        /** The coroutine context that carries the current client id. */
        fun coroutineContext(): CoroutineContext = current.asContextElement()

        internal fun swap(clientId: ClientId?): ClientId? = currentId.get().also { currentId.set(clientId) }
    }
}

private class ClientIdElement(private val clientId: ClientId) : ThreadContextElement<ClientId?> {
    companion object Key : CoroutineContext.Key<ClientIdElement>

    override val key: CoroutineContext.Key<*> get() = Key

    override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.swap(clientId)

    override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) {
        ClientId.swap(oldState)
    }
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdElement(this)
