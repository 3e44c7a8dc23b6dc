// Stand-in for the host platform's extension point: holds the extensions that the host registers.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

open class ExtensionPointName<T : Any>(val name: String) {
    private val extensions = CopyOnWriteArrayList<T>()

    val extensionList: List<T> get() = extensions.toList()

    /** Registers [extension] until [parentDisposable] is disposed. */
    fun registerExtension(extension: T, parentDisposable: Disposable) {
        extensions.add(extension)
        Disposer.register(parentDisposable) { extensions.remove(extension) }
    }
}
