// Stand-in for the host platform's listener to the contents of a content manager.
package com.intellij.ui.content

interface ContentManagerListener {
    fun contentAdded(content: Content) {}

    fun contentRemoved(content: Content) {}
}
