/*
 * Checks that RdBalloon, once shown, appears in the client's beBalloons model with its settings
 * and a position context, and that hide, a result from the client, or removal of the entry closes
 * it. balloon builds one with an optional title and a listener that records "shown" and "closed
 * ok=..." into events. contextAt shows a balloon at a point, reads its context, then hides it, so
 * each call finds a single entry in the model.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.BeBalloonPosition
import com.jetbrains.rd.ide.model.BeBalloonSettings
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Point
import javax.swing.JPanel

class RdBalloonTest {
    private val session = ClientAppSession().apply { registerService(IProtocol::class.java, Protocol()) }
    /**
     * A getter, so each read fetches the session's current balloon model.
     */
    private val balloons get() = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
    private val events = ArrayList<String>()

    init {
        ApplicationManager.setApplication(Application())
    }

    /**
     * No final runnable is set, so events holds only shown and closed entries.
     */
    private fun balloon(title: String? = null) = RdBalloon(session, RdBalloonSettings(JPanel()).apply { setTitle(title) }).apply {
        addListener(object : JBPopupListener {
            override fun beforeShown(event: LightweightWindowEvent) {
                events += "shown"
            }

            override fun onClosed(event: LightweightWindowEvent) {
                events += "closed ok=${event.isOk}"
            }
        })
    }

    private fun contextAt(component: Component, point: Point, position: Balloon.Position): BePopupPositionContext? {
        val balloon = balloon().apply { show(RelativePoint(component, point), position) }
        // The context is a property; its value is read while the balloon is still shown.
        return balloons.values.single().context.value.also { balloon.hide() }
    }

    @Test
    fun `a balloon shown at a point goes to the client's balloons with its place, and hide takes it out with ok`() {
        val balloon = balloon("Note")
        balloon.show(RelativePoint(JPanel().apply { setBounds(10, 20, 100, 50) }, Point(5, 6)), Balloon.Position.below)
        val model = balloons.values.single()
        assertEquals(BeBalloonSettings("Note"), model.settings)
        // The panel starts at (10, 20), so the point (5, 6) becomes screen point (15, 26).
        assertEquals(BePopupPositionScreenPointContext(15, 26), model.context.value)
        assertFalse(balloon.wasFadedOut())

        balloon.hide(true)
        assertTrue(balloons.isEmpty())
        assertTrue(balloon.isDisposed)
        // wasFadedOut turns true only after hide, and hide(true) closes the balloon with ok=true.
        assertTrue(balloon.wasFadedOut())
        assertEquals(listOf("shown", "closed ok=true"), events)
    }

    @Test
    fun `the client hides a balloon with a result or drops it`() {
        balloon().show(RelativePoint(JPanel(), Point()), Balloon.Position.above)
        // The client firing hideWithResult(true) closes the first balloon with ok=true, and the
        // empty check below shows its entry is gone as well.
        balloons.values.single().hideWithResult.fire(true)
        val dropped = balloon().apply { show(RelativePoint(JPanel(), Point()), Balloon.Position.above) }
        // Removing the entry acts as the client dropping the balloon: it closes with ok=false and
        // is disposed.
        balloons.remove(balloons.keys.single())
        assertTrue(balloons.isEmpty())
        assertTrue(dropped.isDisposed)
        assertEquals(listOf("shown", "closed ok=true", "shown", "closed ok=false"), events)
    }

    @Test
    fun `a balloon in an editor goes to the caret's anchor, the editor, or the gutter line`() {
        val editor = EditorImpl().also { BackendEditorHost.bind(it, TextControlId("e")) }
        val id = TextControlId("e")
        // The content component of a bound editor gives an editor context, with Balloon.Position
        // carried over as BeBalloonPosition.
        assertEquals(BePopupPositionEditorContext(id, BeBalloonPosition.above), contextAt(editor.contentComponent, Point(), Balloon.Position.above))
        assertEquals(BePopupPositionEditorGutterContext(id, 2, BeBalloonPosition.atLeft),
                     contextAt(EditorGutterComponentEx(editor), Point(0, 40), Balloon.Position.atLeft))
        editor.putUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION, VisualPosition(3, 1))
        // Once an anchor position is stored on the editor, it wins over the plain editor context.
        assertEquals(BePopupPositionEditorAnchorContext(BeEditorAnchor(3, 1, false), id, BeBalloonPosition.below),
                     contextAt(editor.contentComponent, Point(), Balloon.Position.below))
    }
}
