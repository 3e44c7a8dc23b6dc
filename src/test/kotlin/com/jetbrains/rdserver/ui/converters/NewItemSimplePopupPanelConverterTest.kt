/*
 * Converts a new-item popup panel to Be controls and checks the result against what the panel
 * holds. A text field and a scrolled list of several lines become a grid of an input and a tree
 * grid, while other contents become a single control. The input's shortcuts and the tree's double
 * click are fired as a client would fire them.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTextField

class NewItemSimplePopupPanelConverterTest {
    private val lifetime = LifetimeDefinition()

    @AfterEach
    fun end() = lifetime.terminate()

    private fun panel(vararg children: JComponent) = NewItemSimplePopupPanel().apply { children.forEach { add(it) } }

    private fun convert(panel: NewItemSimplePopupPanel) = panel.toBeModel(TrackOptions(ClientAppSession()), lifetime)

    // The client's part: the keys of a shortcut are pressed on the control.
    private fun BeControl.press(shortcut: ShortcutSet) = customShortcuts.single { it.shortcut == shortcut }.pressed.fire(Unit)

    @Test
    fun `a panel with an input and a list becomes both in rows, the input moving the list's selection and applying`() {
        var applied = 0
        val list = JList(arrayOf("Class", "Interface", "Enum", "Record")).apply { selectedIndex = 0 }
        // Each apply adds one, so the two ways of applying below give 2.
        val grid = convert(panel(JTextField(), JScrollPane(list)).apply { applyAction = Consumer { applied++ } }) as BeGrid
        val input = grid.items[0] as BeTextBox
        val tree = grid.items[1] as BeTreeGrid
        // The input shows validation as an inner border, and the tree keeps its selection in view.
        assertEquals(ValidationStyle.InnerBorder, input.validationStyle.value)
        assertEquals(BeScrollSettings.AUTOSCROLL_TO_SELECTION, tree.configuration.autoScroll.value)
        // The list's lines become the tree's children in order, each one a label.
        assertEquals(listOf("Class", "Interface", "Enum", "Record"), tree.fakeRoot.children.map { (it.content as BeLabel).text })

        input.press(CommonShortcuts.getMoveUp()) // from the first line round to the last
        assertEquals(listOf(false, false, false, true), tree.fakeRoot.children.map { it.isSelected().value })
        assertEquals(3, list.selectedIndex)
        input.press(CommonShortcuts.getMoveDown()) // and back round to the first
        assertEquals(0, list.selectedIndex)

        // Enter on the input and a double click on the tree both run the apply action.
        input.press(CommonShortcuts.ENTER)
        tree.doubleClick.fire(Unit)
        assertEquals(2, applied)
    }

    @Test
    fun `without an input or without a list of several lines the panel is what its code falls back to`() {
        // An empty panel is a label, a field alone or with a one-line list is a text box, a
        // one-line list alone is a label, and a list of two lines is a tree grid even without a
        // scroll pane.
        assertTrue(convert(panel()) is BeLabel)
        assertTrue(convert(panel(JTextField())) is BeTextBox)
        assertTrue(convert(panel(JTextField(), JList(arrayOf("a")))) is BeTextBox)
        assertTrue(convert(panel(JList(arrayOf("a")))) is BeLabel)
        assertTrue(convert(panel(JList(arrayOf("a", "b")))) is BeTreeGrid)
    }
}
