// Stand-in for the rd framework's coroutine start of a call: runs the handler that the other side set and awaits its answer.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.impl.RdCall
import kotlinx.coroutines.future.await

suspend fun <TReq, TRes> RdCall<TReq, TRes>.startSuspending(request: TReq): TRes = start(request).result.await()
