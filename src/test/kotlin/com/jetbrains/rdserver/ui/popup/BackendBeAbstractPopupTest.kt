/*
 * Checks how BackendBeAbstractPopup turns each show call into an entry in the client's
 * activePopups model, with options that tell the client where to place the popup and how to size
 * and title it, and how cancel and dispose take the entry out again. All tests share one
 * ClientAppSession with a Protocol, whose BackendPopupModelHost holds that model. A listener and a
 * final runnable record lifecycle callbacks into events, so their order can be compared.
 * Components become known to the client through ConverterStorage.storeComponent; a popup shown for
 * a component the client does not know is placed by screen point instead.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.Point
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants

class BackendBeAbstractPopupTest {
    private val session = ClientAppSession().apply { registerService(IProtocol::class.java, Protocol()) }
    /**
     * A getter, so every read goes through BackendPopupModelHost.getInstance(session) again and
     * sees the model's current contents.
     */
    private val activePopups get() = BackendPopupModelHost.getInstance(session).uiModel.activePopups
    private val events = ArrayList<String>()

    init {
        // JUnit creates a new instance for each test method, so every test installs a fresh
        // Application.
        ApplicationManager.setApplication(Application())
    }

    /**
     * The default provider is the converted kind; the last test contrasts it with
     * BeLuxPopupContentProvider.
     */
    private fun popup(provider: BePopupContentProvider = BePopupContentProvider(JPanel())) = BackendBeAbstractPopup(BePopupSettings(session), provider).apply {
        addListener(object : JBPopupListener {
            override fun beforeShown(event: LightweightWindowEvent) {
                events += "shown"
            }

            override fun onClosed(event: LightweightWindowEvent) {
                events += "closed ok=${event.isOk}"
            }
        })
        // Runs after onClosed, so a closed popup's events always end with "closed ok=..." and then
        // "final".
        setFinalRunnable { events += "final" }
    }

    /**
     * Shows a fresh popup with the given call, reads the context of the single active entry, then
     * cancels the popup so the next call again finds at most one entry. The result is null when no
     * entry or more than one is present, or when the entry has no context.
     */
    private fun contextOf(show: BackendBeAbstractPopup.() -> Unit): BePopupPositionContext? {
        val popup = popup().apply(show)
        return activePopups.values.singleOrNull()?.options?.context.also { popup.cancel() }
    }

    @Test
    fun `a popup shown under a component reaches the client with its place and settings, and cancel takes it out`() {
        val button = JButton()
        ConverterStorage.getInstance(session).storeComponent(button, label("ok"), Lifetime.Eternal)
        val popup = popup()
        popup.setCaption("Title")
        popup.setAdText("hint", SwingConstants.LEFT)
        popup.setSize(Dimension(200, 100))
        popup.setMinimumSize(Dimension(50, 20))
        popup.setRequestFocus(false)

        // Anchors the popup's TOP_LEFT to the button's BOTTOM_LEFT, as the context assertion below
        // expects.
        popup.showUnderneathOf(button, true)
        val options = activePopups.values.single().options
        // The client knows the button by its ConverterStorage component id, wrapped in a
        // UIElementId.
        val buttonId = UIElementId(ConverterStorage.getComponentId(button, session).toString())
        assertEquals(BePopupPositionComponentContext(BePopupRelativePoint(buttonId, BeComponentAnchor.BOTTOM_LEFT, BeComponentAnchor.TOP_LEFT)), options.context)
        assertEquals(listOf("Title", "hint", BeControlSizeCustom(200, 100), BeControlSizeCustom(50, 20), false),
                     listOf(options.title, options.adText, options.size, options.minimumSize, options.requestFocus))
        assertTrue(popup.isVisible)

        popup.cancel()
        assertTrue(activePopups.isEmpty())
        assertTrue(popup.isDisposed)
        // Cancelling closes the popup with ok=false and then runs the final runnable.
        assertEquals(listOf("shown", "closed ok=false", "final"), events)
    }

    @Test
    fun `dispose takes a shown popup out of the client's model`() {
        val popup = popup().apply { showInFocusCenter() }
        // Disposing a shown popup produces the same entry removal and callbacks as cancel.
        popup.dispose()
        assertTrue(activePopups.isEmpty())
        assertEquals(listOf("shown", "closed ok=false", "final"), events)
    }

    @Test
    fun `each way of showing gives the client the popup's place`() {
        val editor = EditorImpl().also { BackendEditorHost.bind(it, TextControlId("e")) }
        // An editor bound with BackendEditorHost.bind is named to the client by its TextControlId.
        assertEquals(BePopupPositionEditorContext(TextControlId("e")), contextOf { showInBestPositionFor(editor) })
        editor.putUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION, VisualPosition(2, 5))
        assertEquals(BePopupPositionEditorAnchorContext(BeEditorAnchor(2, 5, false), TextControlId("e")), contextOf { showInBestPositionFor(editor) })
        assertNull(contextOf { showInBestPositionFor(EditorImpl()) }) // an editor that the client does not show

        val button = JButton().also { ConverterStorage.getInstance(session).storeComponent(it, label("ok"), Lifetime.Eternal) }
        val buttonId = UIElementId(ConverterStorage.getComponentId(button, session).toString())
        assertEquals(BePopupPositionComponentContext(BePopupRelativePoint(buttonId, BeComponentAnchor.CENTER, BeComponentAnchor.TOP_LEFT)),
                     contextOf { showInCenterOf(button) })
        val owner = JPanel().apply { setBounds(10, 20, 100, 50) }
        // Owner bounds start at (10, 20), so the relative point (3, 4) becomes screen point (13,
        // 24).
        assertEquals(BePopupPositionScreenPointContext(13, 24), contextOf { show(RelativePoint(owner, Point(3, 4))) })
        // The popup goes below the unknown component: x stays 10, and y is 20 plus the height 50,
        // giving 70.
        assertEquals(BePopupPositionScreenPointContext(10, 70), contextOf { showUnderneathOf(owner, true) }) // a component that the client does not know
        // Only the context's type is checked, since this data context supplies no values.
        assertInstanceOf(BePopupPositionDataContextContext::class.java, contextOf { showInBestPositionFor(DataContext { null }) })
        val project = Project()
        // Centering in the current window names the project by its rdProjectId.
        assertEquals(BePopupPositionActiveWindowContext(project.rdProjectId), contextOf { showCenteredInCurrentWindow(project) })
    }

    @Test
    fun `a component that goes to the client as pixels gets the popup at the best point under it`() {
        val button = JButton().apply { setBounds(10, 20, 30, 40) }
        // Forbidding controlization on the parent makes the button reach the client as pixels, so
        // the client cannot anchor the popup to it.
        JPanel().apply { add(button); RemoteTransferUIManager.forbidBeControlizationInLux(this) }
        val dataContext = DataContext { if (it == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) button else null }
        // Below the button: x is 10, and y is 20 plus the height 40, giving 60.
        assertEquals(BePopupPositionScreenPointContext(10, 60), contextOf { showInBestPositionFor(dataContext) })
    }

    @Test
    fun `a remotely rendered popup tells the client each new size, a converted one does not`() {
        // The Lux provider forwards each new size to the client as a resize; the converted
        // provider sends none, so its expected list is empty.
        for ((provider, expected) in listOf(BeLuxPopupContentProvider(JPanel()) to listOf(BeControlSizeCustom(30, 40)), BePopupContentProvider(JPanel()) to emptyList())) {
            val popup = popup(provider).apply { showInFocusCenter() }
            val sizes = ArrayList<BeControlSize>()
            // Advised after showing, so the only sizes collected are those caused by the setSize
            // call that follows.
            activePopups.values.single().resize.advise(Lifetime.Eternal) { sizes += it }
            popup.setSize(Dimension(30, 40))
            assertEquals(expected, sizes)
            popup.cancel()
        }
    }
}
