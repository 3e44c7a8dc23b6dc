/*
 * Builds a list popup model from a list, table or tree. Each constructor supplies how to read that
 * component's rows, their texts and its selection. createModel reads them once, puts the texts and
 * flags into the model, and wires the client's selection and result back to the callbacks. Rows
 * are a snapshot taken when the model is made, so rows added to the component later do not reach
 * that popup.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeListPopup
import com.jetbrains.rd.ide.model.BePopupOptions
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

/**
 * Gives a chooser popup the rows of its list, table or tree as texts; the rows the client selects reach the selection callback,
 * and when the client ends the popup with OK they reach the chosen callbacks, and the popup counts as closed with OK.
 */
class BeListPopupContentProvider<T> private constructor(
    content: JComponent,
    private val rows: () -> List<Any?>,
    private val rowText: (Int, Any?) -> String,
    private val selectedRows: () -> IntArray,
) : BePopupContentProvider(content) {
    constructor(list: JList<*>) : this(list, { List(list.model.size) { list.model.getElementAt(it) } }, { index, item -> renderedText(list, index, item) }, { list.selectedIndices })

    /**
     * A table contributes the value in column 0 of each row; a null value shows as the text null.
     */
    constructor(table: JTable) : this(table, { List(table.rowCount) { table.getValueAt(it, 0) } }, { _, item -> item.toString() }, { table.selectedRows })

    /**
     * A tree contributes only its displayed rows, each rendered as the text of an unselected,
     * unexpanded leaf. No selection gives an empty array.
     */
    constructor(tree: JTree) : this(
        tree, { List(tree.rowCount) { tree.getPathForRow(it).lastPathComponent } },
        { index, item -> tree.convertValueToText(item, false, false, true, index, false) }, { tree.selectionRows ?: IntArray(0) },
    )

    /**
     * This field and the flags below are read only in createModel, so setting them afterwards does
     * not change a popup already made.
     */
    var namerForFiltering: Function<in T, String>? = null
    var isFilterAlwaysVisible = false
    var isAutoSelectIfEmpty = true
    var isCloseOnEnter = true
    private var scrollToPreselectedValue = true
    private var autoselectOnMove = false
    private var itemChosenCallback: Consumer<in T>? = null
    private var itemsChosenCallback: Consumer<in Set<T>>? = null
    private var itemChosenRunnable: Runnable? = null
    private var itemSelectedCallback: Consumer<in T>? = null

    fun setItemChosenCallBack(callback: Consumer<in T>) {
        itemChosenCallback = callback
    }

    fun setItemsChosenCallBack(callback: Consumer<in Set<T>>) {
        itemsChosenCallback = callback
    }

    fun setItemChosenRunnable(runnable: Runnable) {
        itemChosenRunnable = runnable
    }

    fun setItemSelectedCallback(callback: Consumer<in T>?) {
        itemSelectedCallback = callback
    }

    fun setShouldScrollToPreselectedValue(shouldScroll: Boolean) {
        scrollToPreselectedValue = shouldScroll
    }

    fun setAutoselectOnMove(autoselect: Boolean) {
        autoselectOnMove = autoselect
    }

    fun setFont(font: Font?) {
        initialContent.font = font
    }

    override fun createModel(lifetime: Lifetime, settings: BePopupSettings, options: BePopupOptions): BeAbstractPopup {
        @Suppress("UNCHECKED_CAST")
        val items = rows() as List<T>
        val model = BeListPopup(
            options, items.mapIndexed(rowText), namerForFiltering?.let { namer -> items.map { namer.`fun`(it) } },
            isFilterAlwaysVisible, isAutoSelectIfEmpty, scrollToPreselectedValue, isCloseOnEnter, autoselectOnMove,
        )
        model.selectedIndices.set(selectedRows().toList())
        // Only the first selected index reaches the selection callback. For example, a selection
        // of 2 and 5 passes the item at 2, and an empty selection calls nothing.
        model.selectedIndices.change.advise(lifetime) { selected ->
            selected.firstOrNull()?.let { itemSelectedCallback?.consume(items[it]) }
        }
        model.result.advise(lifetime) { result ->
            if (result != DialogResult.OK) return@advise
            // The chosen items come from the selection at the moment the result arrives, not from
            // the initial selection.
            val chosen = model.selectedIndices.value.map { items[it] }
            // Marks the popup as closed with OK before any callback runs. Then the runnable runs,
            // then each item goes to the item callback in selection order, and last the set is
            // passed, where equal items collapse into one.
            settings.ok = true
            itemChosenRunnable?.run()
            chosen.forEach { itemChosenCallback?.consume(it) }
            itemsChosenCallback?.consume(chosen.toSet())
        }
        return model
    }

    private companion object {
        @Suppress("UNCHECKED_CAST")
        fun renderedText(list: JList<*>, index: Int, item: Any?): String {
            // The renderer is asked for an unselected, unfocused cell. A JLabel result gives its
            // text; any other result, or a null text, falls back to the item's toString.
            val rendered = (list as JList<Any?>).cellRenderer.getListCellRendererComponent(list, item, index, false, false)
            return (rendered as? JLabel)?.text ?: item.toString()
        }
    }
}
