// Stand-in for the host platform's id of a client, with the client that the current thread works for (the host's own by default).
package com.intellij.codeWithMe

data class ClientId(val value: String) {
    companion object {
        private val currentId = ThreadLocal<ClientId?>()

        @JvmField
        val localId = ClientId("Host")

        @JvmStatic
        val current: ClientId get() = currentId.get() ?: localId

        @JvmStatic
        fun <T> withClientId(clientId: ClientId, action: () -> T): T {
            val previous = currentId.get()
            currentId.set(clientId)
            try {
                return action()
            }
            finally {
                currentId.set(previous)
            }
        }
    }
}
