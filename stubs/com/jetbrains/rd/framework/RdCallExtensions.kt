// Stand-in for the rd framework's coroutine start of a call: runs the handler that the other side set.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.impl.RdCall

suspend fun <TReq, TRes> RdCall<TReq, TRes>.startSuspending(request: TReq): TRes = sync(request)
