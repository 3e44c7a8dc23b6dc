/*
 * Contract for a single request type: run it under a context and a change scope, and describe it.
 */
package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.requests.ChangeScope

/** Carries out one kind of a client's requests on the server. */
interface BackendRdRequestProcessor<T> {
    suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: T)

    fun getDescription(): String
}
