/*
 * Serves CEF resource requests by fetching them through a java.net URL connection. processRequest
 * must run first: it opens the connection for the request URL and copies the request headers. For
 * HTTP it also sets the method, turns off redirects and writes any post body, then tells CEF to
 * continue. getResponseHeaders then copies the headers, status, MIME type and length from that
 * connection, readResponse streams the body in chunks, and cancel closes the stream.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

class BackendDefaultCefResourceHandler : CefResourceHandler {
  /**
   * Assigned only in processRequest; cancel checks isInitialized, and the other methods rely on
   * processRequest having run first.
   */
  private lateinit var connection : URLConnection

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    connection.headerFields.forEach { (key, value) ->
      if (key != null) {
        // Multi-valued headers are merged into one comma-separated string.
        response.setHeaderByName(key, value.joinToString(), true)
      }
    }

    // Non-HTTP connections report 200, and an IOException while reading the code gives status -1.
    val code = (connection as? HttpURLConnection)?.let {
      try {
        it.responseCode
      }
      catch (e: IOException) {
        LOG.debug(dn<BackendDefaultCefResourceHandler>("++_>>"), e)
        -1
      }
    } ?: HttpURLConnection.HTTP_OK
    response.status = code
    val mime = connection.contentType?.let { contentType ->
      val separator = contentType.indexOf(';')
      // Drops parameters, e.g. "text/html; charset=utf-8" becomes "text/html".
      if (separator >= 0) contentType.substring(0, separator) else contentType
    }
    response.mimeType = mime
    // contentLength is -1 when the length is unknown.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val actualCount = try {
      connection.getInputStream().read(dataOut, 0, bytesToRead)
    }
    catch (e: IOException) {
      LOG.debug(m<BackendDefaultCefResourceHandler>(0x15108fef252bd54fL), e)
      -1
    }
    // A read of 0 or -1 (end of stream or failure) returns false, which ends the response.
    if (actualCount <= 0) return false
    bytesRead.set(actualCount)
    return true
  }

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      connection = URL(request.url).openConnection()
      val headerMap = HashMap<String, String>()
      request.getHeaderMap(headerMap)
      for ((name, value) in headerMap) {
        connection.setRequestProperty(name, value)
      }
      (connection as? HttpURLConnection)?.let { httpConnection ->
        httpConnection.instanceFollowRedirects = false
        httpConnection.requestMethod = request.method
        val postData = request.postData.asByteArray()
        if (postData != null) {
          // doOutput has to be set before outputStream is requested.
          httpConnection.doOutput = true
          httpConnection.outputStream.buffered().use {
            it.write(postData)
          }
        }
      }
    }
    catch (e: IOException) {
      LOG.debug(m<BackendDefaultCefResourceHandler>(0xd2bd54e9f390L, "`!a(L|c)") + request.url, e)
      return false
    }
    // Signals CEF that the response can be read, which leads to getResponseHeaders.
    callback.Continue()
    return true
  }

  override fun cancel() {
    // nothing to close if no connection was ever opened
    if (!::connection.isInitialized) return
    try {
      // Close failures are ignored.
      connection.getInputStream().close()
    } catch (e : IOException) { }
  }
}
