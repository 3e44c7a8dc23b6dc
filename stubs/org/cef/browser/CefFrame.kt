// Stand-in for the browser embedding API's frame of a page.
package org.cef.browser

interface CefFrame {
    val identifier: String
}
