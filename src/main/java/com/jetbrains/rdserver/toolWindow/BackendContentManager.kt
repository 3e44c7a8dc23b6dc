/*
 * Keeps a client tool window's contents in a list and shows the selected one as the only child of
 * a border-layout panel. Listeners are notified after each add or remove. The first content added
 * becomes selected; removing the selected one selects the new first content, or nothing.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** The contents of a client's tool window; its component shows the selected content. */
class BackendContentManager(toolWindow: BackendToolWindow) : ContentManager {
    /**
     * Copy-on-write, so listeners may be added while an event is being delivered.
     */
    private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
    private val panel = object : JPanel(BorderLayout()), ComponentWithEmptyText {
        override val emptyText = StatusText()
    }

    override val component: JComponent get() = panel

    override val contents = CopyOnWriteArrayList<Content>()

    override var selectedContent: Content? = null
        private set

    override fun addContent(content: Content) {
        contents.add(content)
        // The selection is settled before listeners hear of the add.
        if (selectedContent == null) select(content)
        listeners.forEach { it.contentAdded(content) }
    }

    override fun removeContent(content: Content) {
        // Content that is not in the list is ignored, and no event fires.
        if (!contents.remove(content)) return
        // Example: contents A, B and C with B selected; removing B selects A.
        if (selectedContent == content) select(contents.firstOrNull())
        listeners.forEach { it.contentRemoved(content) }
    }

    override fun addContentManagerListener(listener: ContentManagerListener) {
        listeners.add(listener)
    }

    override fun dispose() {
        listeners.clear()
        // Iterates a copy because removeContent shrinks the list; listeners were cleared first, so
        // no removal events fire.
        contents.toList().forEach(::removeContent)
    }

    private fun select(content: Content?) {
        selectedContent = content
        // Clears the panel so that only the new selection's component stays; null leaves the panel
        // empty.
        panel.removeAll()
        content?.let { panel.add(it.component, BorderLayout.CENTER) }
    }
}
