// Stand-in for the host platform's data context: answers data by its id.
package com.intellij.openapi.actionSystem

fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}
