// Stand-in for the host platform's container of components that show on a client though they are in no window here.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

open class ShowingContainer {
    val components = CopyOnWriteArrayList<JComponent>()

    fun add(component: JComponent) = components.add(component)

    fun remove(component: JComponent) = components.remove(component)

    companion object {
        @JvmStatic
        fun getInstance(project: Project?): ShowingContainer = ApplicationManager.getApplication().getService(ShowingContainer::class.java)!!
    }
}
