// Stand-in for the host platform's action event: the data context, presentation and project of one invocation.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val dataContext: DataContext, private val presentation: Presentation, private val project: Project?) {
    fun getPresentation(): Presentation = presentation

    fun getProject(): Project? = project
}
