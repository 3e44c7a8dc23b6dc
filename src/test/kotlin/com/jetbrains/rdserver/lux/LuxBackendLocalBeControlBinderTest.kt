/*
 * Tests which Swing components the local Lux binder accepts and how it binds them. Each bind runs
 * under a shared lifetime that ends after every test. Components are shown through an adapter
 * built on an unconstructed window and a client session.
 */
package com.jetbrains.rdserver.lux

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Window
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JWindow

class LuxBackendLocalBeControlBinderTest {
    private val binder = LuxBackendLocalBeControlBinder()
    private val lifetime = LifetimeDefinition()
    private val window = unconstructedWindow()
    private val adapter = LuxComponentAdapter(window, ClientAppSession())

    // Headless AWT builds no window; an unconstructed one stands for a window without owner that is not modal.
    private fun unconstructedWindow(): Window {
        // allocateInstance creates the JWindow without running its constructor.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JWindow::class.java) as Window
    }

    @AfterEach
    fun end() = lifetime.terminate()

    @Test
    fun `accept takes well-convertible components, consoles, editors free of scroll panes and browser panels`() {
        // Marking a console or an editor as forbidden must turn the answer to DO_NOT_ACCEPT.
        val forbiddenConsole = ConsoleViewImpl(EditorImpl()).also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }
        val forbiddenEditor = EditorImpl().also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }
        // Putting the editor's component into a new JScrollPane gives it a parent outside the
        // editor's own scroll pane.
        val scrolledEditor = EditorImpl().also { JScrollPane(it.component) }
        // The accepted components are all taken with their subtree skipped. A plain panel, the
        // forbidden ones, a diff editor and the rewrapped editor are not accepted. The class name
        // in the message shows which case failed.
        mapOf(
            JLabel().also { RemoteTransferUIManager.setWellBeControlizable(it) } to ACCEPT_SKIP_SUBTREE,
            ConsoleViewImpl(EditorImpl()) to ACCEPT_SKIP_SUBTREE,
            EditorComponentImpl(EditorImpl()) to ACCEPT_SKIP_SUBTREE,
            JBCefBrowser.MyPanel() to ACCEPT_SKIP_SUBTREE,
            JPanel() to DO_NOT_ACCEPT,
            forbiddenConsole to DO_NOT_ACCEPT,
            EditorComponentImpl(forbiddenEditor) to DO_NOT_ACCEPT,
            EditorComponentImpl(EditorImpl(EditorKind.DIFF)) to DO_NOT_ACCEPT,
            EditorComponentImpl(scrolledEditor) to DO_NOT_ACCEPT,
        ).forEach { (component, expected) -> assertEquals(expected, binder.accept(component, adapter), component.javaClass.name) }
    }

    @Test
    fun `an editor is bound in its scroll pane and does not paint on the backend while the binding lives`() {
        val editor = EditorImpl()
        // The binding hosts the editor in its scroll pane rather than in the editor component
        // passed in.
        val binding = binder.bind(lifetime, EditorComponentImpl(editor), adapter)!!
        assertSame(editor.scrollPane, binding.hostComponent)
        assertTrue(editor.isPaintingSuppressed)

        // Ending the lifetime ends the binding and lets the editor paint again.
        lifetime.terminate()
        assertFalse(editor.isPaintingSuppressed)
    }

    @Test
    fun `other components host themselves converted for the client, console editors stop painting, and without a session nothing binds`() {
        val panel = JPanel()
        val binding = binder.bind(lifetime, panel, adapter)!!
        assertSame(panel, binding.hostComponent)
        // A plain panel is hosted as itself while the client is given a label; a combo box becomes
        // a client combo box.
        assertTrue(binding.localComponent.control is BeLabel)
        assertTrue(binder.bind(lifetime, JComboBox(arrayOf("a")), adapter)!!.localComponent.control is BeComboBox)

        val output = EditorImpl()
        val input = EditorImpl()
        // A language console suppresses painting in both its output and its input editor.
        binder.bind(lifetime, LanguageConsoleImpl(output, input), adapter)
        assertTrue(output.isPaintingSuppressed && input.isPaintingSuppressed)

        // An adapter with no session gives no binding.
        assertNull(binder.bind(lifetime, panel, LuxComponentAdapter(window, null)))
    }
}
