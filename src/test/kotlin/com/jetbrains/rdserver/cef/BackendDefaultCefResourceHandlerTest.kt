/*
 * Tests the backend's default CEF resource handler against a real HTTP server on the loopback
 * address, which echoes the method, the X-In header and the request body. The helper drives the
 * handler the way CEF does: processRequest, then getResponseHeaders, then readResponse until it
 * returns false. A counting callback shows how often the handler called Continue.
 */
package com.jetbrains.rdserver.cef

import com.sun.net.httpserver.HttpServer
import org.cef.callback.CefCallback
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

class BackendDefaultCefResourceHandlerTest {
  // Answers with the method, the X-In header and the body it got.
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // Port 0 above lets the system pick a free port. Every reply has status 201 and an explicit
    // length.
    createContext("/") { exchange ->
      val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-In")} ".toByteArray() +
                 exchange.requestBody.readBytes()
      exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
      exchange.responseHeaders.add("X-Out", "out")
      exchange.sendResponseHeaders(201, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
  /**
   * Built from the port the server actually got.
   */
  private val url = "http://127.0.0.1:${server.address.port}/page"
  private var continued = 0
  private val callback = object : CefCallback {
    override fun Continue() {
      continued++
    }
  }

  @AfterEach
  fun stop() = server.stop(0)

  private fun fetch(request: CefRequest): Triple<CefResponse, Int, String> {
    val handler = BackendDefaultCefResourceHandler()
    assertTrue(handler.processRequest(request, callback))
    val response = CefResponse()
    val length = IntRef()
    handler.getResponseHeaders(response, length, StringRef())
    val body = ByteArrayOutputStream()
    // A 4-byte buffer forces several reads, so "POST b data" (11 bytes) comes in chunks of 4, 4
    // and 3.
    val buffer = ByteArray(4)
    val read = IntRef()
    while (handler.readResponse(buffer, buffer.size, read, callback)) body.write(buffer, 0, read.get())
    return Triple(response, length.get(), body.toString())
  }

  @Test
  fun `GET and POST are fetched with their headers, method and body`() {
    val (get, getLength, getBody) = fetch(CefRequest(url, "GET", mapOf("X-In" to "a"), null))
    assertEquals("GET a ", getBody)
    assertEquals(6, getLength)
    assertEquals(201, get.status)
    // The charset parameter is dropped from the Content-Type to give the mime type.
    assertEquals("text/plain", get.mimeType)
    // The header is asked for as "X-out" but was sent as "X-Out", so the lookup must ignore case.
    assertEquals("out", get.headers["X-out"])

    val (post, postLength, postBody) = fetch(CefRequest(url, "POST", mapOf("X-In" to "b"), CefPostData("data".toByteArray())))
    assertEquals("POST b data", postBody)
    assertEquals(11, postLength)
    assertEquals(201, post.status)
    // There is one Continue per processRequest, across two fetches.
    assertEquals(2, continued)
  }

  @Test
  fun `a server that is down gives status -1 for a GET and false for a POST`() {
    // With the server stopped, the GET still gets true from processRequest and a response, only
    // with status -1 and an empty body.
    server.stop(0)
    val (get, _, body) = fetch(CefRequest(url, "GET", emptyMap(), null))
    assertEquals(-1, get.status)
    assertEquals("", body)
    val handler = BackendDefaultCefResourceHandler()
    // A POST to the stopped server is refused at processRequest without Continue, which keeps the
    // count at the one from the GET.
    assertFalse(handler.processRequest(CefRequest(url, "POST", emptyMap(), CefPostData(byteArrayOf(1))), callback))
    assertEquals(1, continued)
  }

  @Test
  fun `cancel closes the stream and does nothing before a request`() {
    // Cancel on a handler that never got a request must not throw.
    BackendDefaultCefResourceHandler().cancel()
    val handler = BackendDefaultCefResourceHandler()
    handler.processRequest(CefRequest(url, "GET", emptyMap(), null), callback)
    handler.getResponseHeaders(CefResponse(), IntRef(), StringRef())
    handler.cancel()
    // After cancel, reading gives false at once.
    assertFalse(handler.readResponse(ByteArray(4), 4, IntRef(), callback))
  }
}
