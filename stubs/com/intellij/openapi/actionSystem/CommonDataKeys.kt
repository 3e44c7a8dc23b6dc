// Stand-in for the host platform's common data keys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

object CommonDataKeys {
    val NAVIGATABLE_ARRAY = DataKey<Array<Navigatable>>("NAVIGATABLE_ARRAY")
    val VIRTUAL_FILE = DataKey<VirtualFile>("VIRTUAL_FILE")
    val PROJECT = DataKey<Project>("project")
}
