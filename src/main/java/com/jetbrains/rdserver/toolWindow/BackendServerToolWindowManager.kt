/*
 * Tracks tool windows per client. Registration stores each window with its model under the
 * client's id and the window id, and later calls find entries by the current client id, so they
 * reach only the calling client's windows. Showing, activating and hiding set the model's state,
 * which is what the client sees; unregistering disposes the window.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's tool window manager: it keeps each client's tool windows by id and shows their state
 * in the models the clients see; requests act on the tool windows of the current client.
 */
class BackendServerToolWindowManager : ToolWindowManager() {
    /**
     * The window, and the model its state is written to.
     */
    private class Entry(val toolWindow: BackendToolWindow, val model: BeToolWindow)

    /**
     * Keyed by client and window id, so two clients may each have a window with the same id.
     */
    private val entries = ConcurrentHashMap<Pair<ClientId, String>, Entry>()

    /**
     * Null when the current client has registered no window with this id, which makes the calls
     * below do nothing.
     */
    private fun entry(id: String): Entry? = entries[ClientId.current to id]

    /** Makes the tool window that the client of [session] sees through [model], and initializes it. */
    fun registerToolWindow(id: String, session: ClientProjectSession, model: BeToolWindow, factory: ToolWindowFactory?, lifetime: Lifetime): BackendToolWindow {
        // The entry is stored before init runs, so a lookup during init already finds it.
        val toolWindow = BackendToolWindow(id, session, model, factory, lifetime)
        // Stored under the session's client id while lookups use ClientId.current, so later calls
        // must run under that client's id.
        entries[session.clientId to id] = Entry(toolWindow, model)
        toolWindow.init()
        return toolWindow
    }

    /** The host's own tool window: this manager makes only the clients' tool windows, so it holds none of the host's. */
    fun getHostToolWindow(id: String): ToolWindow? = null

    /**
     * False when the state has no value yet.
     */
    fun isActiveToolWindow(id: String): Boolean = entry(id)?.model?.state?.valueOrNull == BeToolWindowState.Active

    fun showToolWindow(id: String) {
        val entry = entry(id) ?: return
        // Content is created before the state changes, in both show and activate.
        entry.toolWindow.createContentIfNeeded()
        // An active window stays active: showing never lowers it to visible.
        if (!isActiveToolWindow(id)) entry.model.state.set(BeToolWindowState.Visible)
    }

    fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
        val entry = entry(id) ?: return
        entry.toolWindow.createContentIfNeeded()
        // runnable runs right after the state is set, on this thread, without waiting for the
        // client to react.
        entry.model.state.set(BeToolWindowState.Active)
        runnable?.run()
    }

    fun hideToolWindow(id: String, hideSide: Boolean) {
        entry(id)?.model?.state?.set(BeToolWindowState.Hidden)
    }

    fun unregisterToolWindow(id: String) {
        // Only the current client's entry is removed and its window disposed; an unknown id does
        // nothing.
        entries.remove(ClientId.current to id)?.let { Disposer.dispose(it.toolWindow.disposable) }
    }
}
