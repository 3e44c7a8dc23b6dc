// Stand-in for the host platform's disposal tree: children are disposed before their parent, each once.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()
    private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
    }

    /**
     * A child added under an already disposed parent is stored but never disposed, while the
     * platform's Disposer throws.
     */
    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    @Synchronized
    fun isDisposed(disposable: Disposable): Boolean = disposable in disposed

    fun dispose(disposable: Disposable) {
        val toDispose = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty()
        }
        toDispose.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}
