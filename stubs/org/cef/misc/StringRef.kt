// Stand-in for the browser embedding API's out-parameter holding a string.
package org.cef.misc

/**
 * This stub holds no string, unlike JCEF's StringRef, which has get and set.
 */
class StringRef
