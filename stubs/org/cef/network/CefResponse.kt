// Stand-in for the browser embedding API's response: headers, status and MIME type.
package org.cef.network

class CefResponse {
    val headers = HashMap<String, String>()
    var status: Int = 0
    var mimeType: String? = null

    fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
        // Names match case-sensitively in this stub, unlike CEF, which ignores case.
        if (overwrite || name !in headers) headers[name] = value
    }
}
