// Stand-in for the browser embedding API's body of a request.
package org.cef.network

/**
 * This stub keeps the body as one byte array; JCEF's CefPostData is made of post data elements.
 */
class CefPostData(val bytes: ByteArray)
