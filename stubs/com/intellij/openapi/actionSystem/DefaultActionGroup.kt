// Stand-in for the host platform's group that holds a list of actions.
package com.intellij.openapi.actionSystem

class DefaultActionGroup : ActionGroup() {
    /**
     * Never read here; the platform's group returns them as its children.
     */
    private val actions = ArrayList<AnAction?>()

    fun addAll(vararg actions: AnAction?) {
        this.actions.addAll(actions)
    }

    fun removeAll() = actions.clear()
}
