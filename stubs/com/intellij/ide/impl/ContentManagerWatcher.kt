// Stand-in for the host platform's watcher that makes a tool window available only while its content manager has contents.
package com.intellij.ide.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener

object ContentManagerWatcher {
    @JvmStatic
    fun watchContentManager(toolWindow: ToolWindow, contentManager: ContentManager) {
        contentManager.addContentManagerListener(object : ContentManagerListener {
            override fun contentAdded(content: Content) = toolWindow.setAvailable(true)

            override fun contentRemoved(content: Content) = toolWindow.setAvailable(contentManager.contents.isNotEmpty())
        })
    }
}
