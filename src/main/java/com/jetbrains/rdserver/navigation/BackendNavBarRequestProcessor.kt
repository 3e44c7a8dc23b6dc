/*
 * Plugs a navigation bar request handler into the BackendRdRequestProcessor interface; execute
 * performs no work for any request, and getDescription returns a fixed constant.
 */
package com.jetbrains.rdserver.navigation

import com.jetbrains.rd.ide.model.RdNavigationBarRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext

class BackendNavBarRequestProcessor : BackendRdRequestProcessor<RdNavigationBarRequest> {
    override suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: RdNavigationBarRequest) {

    }

    /**
     * Returns the shared companion constant, so every call yields the same string.
     */
    override fun getDescription(): String {
        return DESCRIPTION;
    }

    companion object {
        private const val DESCRIPTION: String = ""
    }

}
