/*
 * Converts Swing combo boxes to Be models under a client app session and checks which side follows
 * the other, and for how long. The TrackOptions flags, hooks and component provider decide this.
 * Each conversion is bound to the lifetime, which ends after each test or earlier where a test
 * ends it.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

class JComboBoxConverterTest {
    private val session = ClientAppSession()
    private val lifetime = LifetimeDefinition()

    /**
     * A JComboBox built from an array gets a DefaultComboBoxModel, and this reads it back so tests
     * can add items.
     */
    private val JComboBox<String>.items get() = model as DefaultComboBoxModel<String>

    @AfterEach
    fun end() = lifetime.terminate()

    @Test
    fun `a combo box becomes a Be combo box that follows the selection each way and the model's items`() {
        val combo = JComboBox(arrayOf("alpha", "beta", "gamma")).apply { selectedIndex = 1 }
        // Each item becomes a BeLabel with its text, and the combo's index 1 is the control's
        // first selection.
        val control = combo.toBeModel(TrackOptions(session), lifetime) as BeComboBox
        assertEquals(listOf("alpha", "beta", "gamma"), control.values.map { (it as BeLabel).text })
        assertEquals(1, control.selectedIndex.value)

        control.selectedIndex.set(2) // the client selects
        assertEquals(2, combo.selectedIndex)

        // The disabled state and a fourth item both reach the control.
        combo.isEnabled = false
        combo.items.addElement("d")
        assertFalse(control.enabled.value)
        assertEquals(4, control.values.size)

        // Once the lifetime ends the control stops following the model, so the fifth item is not
        // added.
        lifetime.terminate()
        combo.items.addElement("e")
        assertEquals(4, control.values.size)
    }

    @Test
    fun `an editable combo box wraps its converted editor, and the client's selection runs between the hooks`() {
        val calls = mutableListOf<String>()
        val combo = JComboBox(arrayOf("a", "b")).apply { isEditable = true }
        val options = TrackOptions(session, beforeModelChange = { calls += "before" }, afterModelChange = { calls += "after ${combo.selectedIndex}" })
        // The editable combo becomes a BeEditorComboBox whose editor is the converted text box.
        val control = combo.toBeModel(options, lifetime) as BeEditorComboBox
        assertTrue(control.editor is BeTextBox)
        assertEquals(2, control.values.size)

        // The hooks wrap the change: "before" first, then "after 1", read when the combo already
        // shows index 1.
        control.selectedIndex.set(1)
        assertEquals(listOf("before", "after 1"), calls)
    }

    @Test
    fun `the track options decide which side follows and which combo the client's selection reaches`() {
        val combo = JComboBox(arrayOf("a", "b"))
        // With both tracks off, the client's selection doesn't reach the combo and a new item
        // doesn't reach the control.
        val untracked = combo.toBeModel(TrackOptions(session, componentChangeTrack = false, modelChangeTrack = false), lifetime) as BeComboBox
        untracked.selectedIndex.set(1)
        combo.items.addElement("c")
        assertEquals(0, combo.selectedIndex)
        assertEquals(2, untracked.values.size)

        val other = JComboBox(arrayOf("x", "y", "z"))
        // The provider sends the client's selection to the other combo and leaves this one at
        // index 0.
        val redirected = combo.toBeModel(TrackOptions(session, modelChangeComponentProvider = { other }), lifetime) as BeComboBox
        redirected.selectedIndex.set(2)
        assertEquals(2, other.selectedIndex)
        assertEquals(0, combo.selectedIndex)
    }
}
