// Stand-in for the host platform's application: holds its services (made on first use when none is registered), runs UI tasks on the Swing thread, has a message bus, and ends on exit().
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import javax.swing.SwingUtilities

open class Application(val isHeadlessEnvironment: Boolean = true) {
    private val services = ConcurrentHashMap<Class<*>, Any>()
    private val exited = CountDownLatch(1)
    private val messageBus = MessageBus()

    val isExited: Boolean get() = exited.count == 0L

    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
        services[serviceClass] = instance
    }

    fun <T : Any> getService(serviceClass: Class<T>): T? =
        serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })

    fun getMessageBus(): MessageBus = messageBus

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun exit() = exit(false, false, false)

    /**
     * Arguments are ignored here; the platform's closes projects and may restart.
     */
    fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) = exited.countDown()

    fun awaitExit() = exited.await()
}

object ApplicationManager {
    private var application: Application? = null

    /**
     * Throws before setApplication, where the platform's returns null.
     */
    @JvmStatic
    fun getApplication(): Application = application!!

    @JvmStatic
    fun setApplication(application: Application) {
        this.application = application
    }
}
