// Stand-in for the host platform's provider that deletes modules.
package com.intellij.openapi.roots.ui.configuration.actions

import com.intellij.ide.DeleteProvider
import com.intellij.util.application

class ModuleDeleteProvider : DeleteProvider {
    companion object {
        fun getInstance(): ModuleDeleteProvider = application.getService(ModuleDeleteProvider::class.java)!!
    }
}
