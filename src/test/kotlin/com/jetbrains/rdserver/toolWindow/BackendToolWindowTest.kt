/*
 * Drives the backend tool window manager as remote clients would: each registration binds a tool
 * window id, a client's project session, a `BeToolWindow` model and a factory to the test's
 * lifetime. Calls on the returned tool window are checked against the model's state, which is what
 * the client sees. They are also checked against the factory's counters and deferreds. `ranOnEdt`
 * checks that a callback ran once queued events have drained, and the lifetime ends after each
 * test.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeToolWindowTitle
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.SwingUtilities

class BackendToolWindowTest {
    private val lifetime = LifetimeDefinition()
    private val project = Project()
    private val manager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

    /**
     * Counts init and content creation calls and signals through deferreds when manage starts and
     * when it is cancelled; availability is the constructor flag.
     */
    private class Factory(private val available: Boolean = true) : ToolWindowFactory {
        var created = 0
        var initialized = 0
        val managed = CompletableDeferred<Unit>()
        val manageCancelled = CompletableDeferred<Unit>()

        override fun shouldBeAvailable(project: Project) = available

        override fun init(toolWindow: ToolWindow) {
            initialized++
        }

        override suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {
            managed.complete(Unit)
            try {
                // Suspends until the coroutine is cancelled, so manageCancelled completes only on
                // cancellation, which the removal test waits for.
                awaitCancellation()
            } finally {
                manageCancelled.complete(Unit)
            }
        }

        /**
         * Adds one content titled "Log", which the first test expects as the shown window's title
         * and as the only content after hiding.
         */
        override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
            created++
            toolWindow.contentManager.addContent(Content(JLabel(), "Log"))
        }
    }

    private fun register(factory: ToolWindowFactory, client: String = "client"): Pair<BackendToolWindow, BeToolWindow> {
        // The model starts at the bottom with the stripe title "Stripe"; every registration uses
        // the id "tw" and differs only in client id.
        val model = BeToolWindow(BeToolWindowPosition.Bottom, BeToolWindowTitle("Stripe"))
        return manager.registerToolWindow("tw", ClientProjectSession(project, ClientAppSession(clientId = ClientId(client))), model, factory, lifetime) to model
    }

    /**
     * The callback records that it ran; the empty invokeAndWait returns only after events queued
     * earlier on the event thread have run, so a callback posted there is counted.
     */
    private fun ranOnEdt(run: (Runnable) -> Unit): Boolean {
        var ran = false
        run { ran = true }
        SwingUtilities.invokeAndWait {}
        return ran
    }

    @AfterEach
    fun endLifetime() = lifetime.terminate()

    @Test
    fun `the client's tool window is shown, activated and hidden, and its factory makes the content once`() {
        ApplicationManager.setApplication(Application())
        val factory = Factory()
        val (toolWindow, model) = register(factory)
        // manage runs asynchronously, so the test waits up to five seconds for it to start.
        runBlocking { withTimeout(5000) { factory.managed.await() } }
        assertEquals(1, factory.initialized)
        assertTrue(toolWindow.isAvailable)
        // A registered window is available but not yet visible, and takes its anchor and stripe
        // title from the model.
        assertFalse(toolWindow.isVisible)
        assertEquals(ToolWindowAnchor.BOTTOM, toolWindow.anchor)
        assertEquals("Stripe", toolWindow.stripeTitle)

        // Showing sets the model to Visible and makes the factory's content, whose title becomes
        // the window's.
        assertTrue(ranOnEdt { toolWindow.show(it) })
        assertEquals(BeToolWindowState.Visible, model.state.valueOrNull)
        assertTrue(toolWindow.isVisible)
        assertFalse(toolWindow.isActive)
        assertEquals("Log", toolWindow.title)

        assertTrue(ranOnEdt { toolWindow.activate(it, true, false) })
        assertEquals(BeToolWindowState.Active, model.state.valueOrNull)
        assertTrue(toolWindow.isActive)

        // Hiding sets Hidden and clears both flags but keeps the content, which the factory made
        // only once.
        assertTrue(ranOnEdt { toolWindow.hide(it) })
        assertEquals(BeToolWindowState.Hidden, model.state.valueOrNull)
        assertFalse(toolWindow.isVisible)
        assertFalse(toolWindow.isActive)
        assertEquals(1, toolWindow.contentManager.contents.size)
        assertEquals(1, factory.created)
    }

    @Test
    fun `requests reach only the tool window of the session's own client`() {
        val (first, firstModel) = register(Factory(), "first")
        val (_, secondModel) = register(Factory(), "second")
        // Both clients registered "tw"; activating the first leaves the second's model unset, and
        // the second client sees no active window.
        first.activate(null, true, false)
        assertEquals(BeToolWindowState.Active, firstModel.state.valueOrNull)
        assertEquals(null, secondModel.state.valueOrNull)
        assertFalse(ClientId.withClientId(ClientId("second")) { manager.isActiveToolWindow("tw") })
    }

    @Test
    fun `a client's tool window and the local session's one of the same id both answer whether their stripe button shows`() {
        val (client, _) = register(Factory())
        // The local session's window can share the id with a client's window, and each answers for
        // itself.
        val (local, _) = register(Factory(), ClientId.localId.value)
        assertTrue(client.isShowStripeButton)
        assertTrue(local.isShowStripeButton)
    }

    @Test
    fun `a tool window becoming unavailable is hidden, and one the factory finds unavailable starts so`() {
        val (toolWindow, model) = register(Factory())
        toolWindow.activate(null, true, false)
        // Made unavailable under the client's id, the active window's model goes to Hidden.
        ClientId.withClientId(ClientId("client")) { toolWindow.setAvailable(false, null) }
        assertEquals(BeToolWindowState.Hidden, model.state.valueOrNull)

        // A factory that says the window shouldn't be available gives a window that starts
        // unavailable.
        val (unavailable, _) = register(Factory(available = false), "other")
        assertFalse(unavailable.isAvailable)
    }

    @Test
    fun `removing the tool window disposes it, stops its factory's work and forgets it`() {
        val factory = Factory()
        val (toolWindow, model) = register(factory)
        runBlocking { withTimeout(5000) { factory.managed.await() } }
        // remove cancels manage and marks the window disposed; a later activate no longer writes
        // to the model.
        toolWindow.remove()
        runBlocking { withTimeout(5000) { factory.manageCancelled.await() } }
        assertTrue(toolWindow.isDisposed)
        toolWindow.activate(null, true, false)
        assertEquals(null, model.state.valueOrNull)
    }

    @Test
    fun `the icon's model is made once per icon`() {
        val (toolWindow, _) = register(Factory())
        val icon = ImageIcon()
        toolWindow.setIcon(icon)
        val iconModel = toolWindow.iconModel
        assertSame(icon, iconModel?.icon)
        // Setting the same icon again keeps the icon model, and a different icon gets a new one.
        toolWindow.setIcon(icon)
        assertSame(iconModel, toolWindow.iconModel)
        toolWindow.setIcon(ImageIcon())
        assertNotSame(iconModel, toolWindow.iconModel)
    }
}
