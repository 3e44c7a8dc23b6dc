// Stand-in for the platform's listener to the ports of client sessions, with its subscription topic.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

interface PerClientPortListener {
    fun portAdded(session: ClientAppSession, port: ForwardedPort)
    fun portRemoved(session: ClientAppSession, port: ForwardedPort)
    fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
    fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
    fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
    fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
    fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
    fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
    fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)

    companion object {
        private val listeners = CopyOnWriteArrayList<PerClientPortListener>()

        fun subscribe(lifetime: Lifetime, listener: PerClientPortListener) {
            listeners.add(listener)
            lifetime.onTermination { listeners.remove(listener) }
        }

        fun publish(event: PerClientPortListener.() -> Unit) = listeners.forEach(event)
    }
}
