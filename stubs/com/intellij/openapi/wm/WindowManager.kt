// Stand-in for the host platform's window manager: the component that has the keyboard focus.
package com.intellij.openapi.wm

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager

open class WindowManager {
    /**
     * Ignores the project, while the platform searches that project's frame.
     */
    open fun getFocusedComponent(project: Project?): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

    companion object {
        @JvmStatic
        fun getInstance(): WindowManager = ApplicationManager.getApplication().getService(WindowManager::class.java)!!
    }
}
