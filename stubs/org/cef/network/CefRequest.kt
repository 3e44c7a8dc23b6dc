// Stand-in for the browser embedding API's resource request: URL, method, headers and body.
package org.cef.network

class CefRequest(val url: String, val method: String, private val headers: Map<String, String>, val postData: CefPostData?) {
    fun getHeaderMap(headerMap: MutableMap<String, String>) {
        headerMap.putAll(headers)
    }
}
