// Stand-in for the host platform's data manager: a component's data context, which holds no data here.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import java.awt.Component

open class DataManager {
    open fun getDataContext(component: Component?): DataContext = DataContext { null }

    companion object {
        @JvmStatic
        fun getInstance(): DataManager = ApplicationManager.getApplication().getService(DataManager::class.java)!!
    }
}
