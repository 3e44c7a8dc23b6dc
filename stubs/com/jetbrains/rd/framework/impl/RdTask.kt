// Stand-in for the rd framework's task: the answer of a call, which its handler may set later.
package com.jetbrains.rd.framework.impl

import java.util.concurrent.CompletableFuture

class RdTask<T> {
    internal val result = CompletableFuture<T>()

    /**
     * Only success here; rd's tasks can also fault or be cancelled.
     */
    fun set(value: T) {
        result.complete(value)
    }
}
