// Stand-in for the host platform's id of a client.
package com.intellij.codeWithMe

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

data class ClientId(val value: String) {
    companion object {
        /** The coroutine context that carries the current client id; the stand-in keeps none. */
        fun coroutineContext(): CoroutineContext = EmptyCoroutineContext
    }
}
