/*
 * Unchecked exception with which a pending browser query callback is cancelled.
 */
package com.jetbrains.rdserver.cef

class OurCancellationException(message: String) : RuntimeException(message)
