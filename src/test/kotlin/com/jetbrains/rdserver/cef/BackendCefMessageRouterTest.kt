/*
 * Tests the backend CEF message router with fake handlers that record every query and cancellation
 * in a shared list. Each test can then check both the answer the router returns and the order in
 * which the handlers were asked.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class BackendCefMessageRouterTest {
  private class Browser(override val identifier: Int) : CefBrowser

  // The page's side: takes the queries whose request starts with its prefix, answers them by `answer`.
  private class Handler(val prefix: String, val calls: MutableList<String>,
                        val answer: (String, CefQueryCallback) -> Unit) : CefMessageRouterHandler {
    override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean,
                         callback: CefQueryCallback): Boolean {
      // Recorded before the prefix check, so the list also shows handlers that decline.
      calls += "$prefix:$request@${frame.identifier}"
      if (!request.startsWith(prefix)) return false
      answer(request, callback)
      return true
    }

    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame, queryId: Long) {
      calls += "$prefix:cancelled $queryId"
    }
  }

  private fun query(id: Long, request: String) = RdCefQuery(id, request, false, RdCefFrame("f"))

  @Test
  fun `queries go to the handlers in order and get the first taker's answer`() = runBlocking {
    val calls = ArrayList<String>()
    val router = BackendCefMessageRouter(null)
    router.addHandler(Handler("ok", calls) { request, callback -> if (request == "ok") callback.success("yes") else callback.failure(7, "no") }, false)
    // Added with true and asked first, as the expected calls show, but it only takes requests
    // starting with "skip".
    router.addHandler(Handler("skip", calls) { _, callback -> callback.success("skipped") }, true)
    val browser = Browser(1)

    assertEquals(RdCefQuerySuccess("yes"), router.handleQuery(browser, query(1, "ok")))
    // "ok!" starts with "ok", so the ok handler takes it and answers with failure 7; "none" below
    // suits no handler, so the router answers with code -1 and no message.
    assertEquals(RdCefQueryFailure(7, "no"), router.handleQuery(browser, query(2, "ok!")))
    assertEquals(RdCefQueryFailure(-1, null), router.handleQuery(browser, query(3, "none")))
    assertEquals(listOf("skip:ok@f", "ok:ok@f", "skip:ok!@f", "ok:ok!@f", "skip:none@f", "ok:none@f"), calls)
  }

  @Test
  fun `cancelPending and removing the handler cancel pending queries`() = runBlocking {
    val calls = ArrayList<String>()
    val router = BackendCefMessageRouter(null)
    // The empty prefix takes every request, and the answer never calls back, so each query stays
    // pending until it is cancelled.
    val handler = Handler("", calls) { _, _ -> }
    router.addHandler(handler, false)
    val browser = Browser(1)
    // UNDISPATCHED runs handleQuery at once up to its first suspension, so both queries reach the
    // handler before the cancels below.
    val first = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(browser, query(1, "a")) }
    val second = async(start = CoroutineStart.UNDISPATCHED) { router.handleQuery(Browser(2), query(2, "b")) }

    // This names a handler that holds no query, so nothing is cancelled. The browser call that
    // follows cancels only query 1, the one from browser 1.
    router.cancelPending(null, Handler("other", calls) { _, _ -> })
    router.cancelPending(browser, null)
    // The cancel message is a hidden string, so it reads as "".
    assertEquals(RdCefQueryFailure(-1, ""), first.await())
    // Query 2 came from browser 2 and stays pending until its handler is removed.
    assertFalse(second.isCompleted)
    router.removeHandler(handler)
    assertEquals(RdCefQueryFailure(-1, ""), second.await())
    assertEquals(listOf(":a@f", ":b@f", ":cancelled 1", ":cancelled 2"), calls)
  }
}
