// Stand-in for the browser embedding API's callback that answers a page query.
package org.cef.callback

interface CefQueryCallback {
    fun success(response: String)
    fun failure(errorCode: Int, errorMessage: String)
}
