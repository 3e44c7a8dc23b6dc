// Stand-in for the host platform's logger: writes to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
    val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
    val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)

    fun trace(message: String?) = delegate.finer(message)
    fun debug(message: String?) = delegate.fine(message)
    fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)
    fun info(message: String?) = delegate.info(message)
    fun warn(message: String?) = delegate.warning(message)
    fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)
    fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)
    fun error(message: String?) = delegate.severe(message)
    fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)
    fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)

    companion object {
        @JvmStatic
        fun getInstance(name: String): Logger = Logger(java.util.logging.Logger.getLogger(name))

        @JvmStatic
        fun getInstance(clazz: Class<*>): Logger = getInstance(clazz.name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.trace(message: () -> String) {
    if (isTraceEnabled) trace(message())
}

inline fun Logger.debug(message: () -> String) {
    if (isDebugEnabled) debug(message())
}

/**
 * Logs every failure here, cancellations too; the platform version rethrows
 * ProcessCanceledException and CancellationException instead of logging them.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? =
    onFailure { logger.error(it) }.getOrNull()
