// Stand-in for the browser embedding API's callback that lets a resource request go on.
package org.cef.callback

/**
 * This stub has no cancel, unlike JCEF's CefCallback, which has Continue and cancel.
 */
interface CefCallback {
    fun Continue()
}
