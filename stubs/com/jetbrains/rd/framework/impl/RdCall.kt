// Stand-in for the rd framework's call: the answering side sets a handler, the asking side's call runs it.
package com.jetbrains.rd.framework.impl

class RdCall<TReq, TRes> {
    @Volatile
    private var handler: ((TReq) -> TRes)? = null

    fun set(handler: (TReq) -> TRes) {
        this.handler = handler
    }

    fun sync(request: TReq): TRes = (handler ?: throw IllegalStateException("No handler is set for the call")).invoke(request)
}
