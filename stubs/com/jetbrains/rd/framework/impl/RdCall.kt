// Stand-in for the rd framework's call: the answering side sets a handler, the asking side's call runs it.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime

class RdCall<TReq, TRes> {
    @Volatile
    private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

    fun set(handler: (TReq) -> TRes) {
        this.handler = { _, request -> RdTask<TRes>().apply { set(handler(request)) } }
    }

    /** Sets a handler that answers through a task, which it may set later. */
    fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
        this.handler = handler
    }

    /**
     * Runs the local handler; rd's call sends requests to the other side.
     */
    fun start(request: TReq): RdTask<TRes> = (handler ?: throw IllegalStateException("No handler is set for the call")).invoke(Lifetime.Eternal, request)

    fun sync(request: TReq): TRes = start(request).result.get()
}
