/*
 * Checks that BackendBePopupChooserBuilder turns a list, table or tree chooser into a BeListPopup
 * entry in the client's model, and that the client's selection and result reach the builder's
 * callbacks. showToClient creates and shows the popup, then returns the backend popup together
 * with the single model entry. The client's part is played by setting selectedIndices and result
 * on that entry and by removing it.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.BeListPopup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

class BackendBePopupChooserBuilderTest {
    private val session = ClientAppSession().apply { registerService(IProtocol::class.java, Protocol()) }
    private val activePopups get() = BackendPopupModelHost.getInstance(session).uiModel.activePopups

    init {
        ApplicationManager.setApplication(Application())
    }

    private fun <T> BackendBePopupChooserBuilder<T>.showToClient(): Pair<BackendBeAbstractPopup, BeListPopup> {
        val popup = createPopup() as BackendBeAbstractPopup
        popup.showInFocusCenter()
        // The cast fails unless the entry the builder sent is a BeListPopup.
        return popup to activePopups.values.single() as BeListPopup
    }

    @Test
    fun `the item the client picks in a list chooser reaches the callbacks, with the title, renderer and filter texts`() {
        val calls = ArrayList<Any>()
        val builder = BackendBePopupChooserBuilder(session, JList(arrayOf("a", "b", "c")))
        builder.setTitle("Pick")
        builder.setRenderer(object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component =
                super.getListCellRendererComponent(list, value.toString().uppercase(), index, selected, focused)
        })
        // Filter texts come from the namer, not from the renderer: "a" gives "na".
        builder.setNamerForFiltering { "n$it" }
        builder.setCloseOnEnter(false)
        builder.setItemSelectedCallback { calls += "selected $it" }
        builder.setItemChosenCallback(Consumer<String> { calls += "chosen $it" })
        builder.setItemsChosenCallback(Consumer<Set<String>> { calls.add(it) })
        val (popup, model) = builder.showToClient()
        assertEquals("Pick", model.options.title)
        assertEquals(listOf("A", "B", "C"), model.items)
        assertEquals(listOf("na", "nb", "nc"), model.filterTexts)
        assertFalse(model.closeOnEnter)

        // The client's part: the user selects the second row and confirms it, then the client closes the popup.
        model.selectedIndices.set(listOf(1))
        // Confirming with OK calls the chosen callback with the item at index 1, "b", and the
        // items callback with the set {"b"}; the selected callback already ran when
        // selectedIndices changed.
        model.result.set(DialogResult.OK)
        // Removing the entry acts as the client closing the popup, which disposes the backend
        // popup.
        activePopups.remove(activePopups.keys.single())
        assertEquals(listOf("selected b", "chosen b", setOf("b")), calls)
        assertTrue(popup.isDisposed)
    }

    @Test
    fun `a table or tree chooser gives the callback the row the client picks`() {
        val table = JTable(arrayOf(arrayOf<Any>("x"), arrayOf<Any>("y")), arrayOf("column"))
        // Index 1 is the second row in both cases: "y" in the table and "q" in the tree.
        for ((builder, expected) in listOf(BackendBePopupChooserBuilder<Any>(session, table) to "y", BackendBePopupChooserBuilder<Any>(session, JTree(arrayOf("p", "q"))) to "q")) {
            val chosen = ArrayList<String>()
            builder.setItemChosenCallback(Consumer<Any> { chosen += it.toString() })
            val (popup, model) = builder.showToClient()
            model.selectedIndices.set(listOf(1))
            model.result.set(DialogResult.OK)
            assertEquals(listOf(expected), chosen)
            // Cancelling keeps the model to a single entry when the next builder shows its popup.
            popup.cancel()
        }
    }
}
