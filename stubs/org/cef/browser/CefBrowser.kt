// Stand-in for the browser embedding API's browser: known by its identifier.
package org.cef.browser

interface CefBrowser {
    val identifier: Int
}
