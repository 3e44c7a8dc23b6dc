// Stand-in for the browser embedding API's message router: the base that routes page queries to handlers.
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

abstract class CefMessageRouter(config: CefMessageRouterConfig?) {
    abstract fun dispose()
    abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean
    abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean
    abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)

    /**
     * This config is empty; JCEF's CefMessageRouterConfig names the page's query and cancel
     * functions.
     */
    class CefMessageRouterConfig
}
