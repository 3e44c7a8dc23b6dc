// Stand-in for the rd framework's mutable observable list: reports each element added or removed.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class ViewableList<T> : AbstractMutableList<T>(), IViewableList<T> {
    private val elements = ArrayList<T>()
    private val listeners = CopyOnWriteArrayList<(IViewableList.Event<T>) -> Unit>()

    override val size: Int get() = elements.size

    override fun get(index: Int): T = elements[index]

    override fun add(index: Int, element: T) {
        elements.add(index, element)
        fire(AddRemove.Add, index, element)
    }

    override fun removeAt(index: Int): T = elements.removeAt(index).also { fire(AddRemove.Remove, index, it) }

    /**
     * This stub reports a removal and then an addition at the index; rd's ViewableList fires one
     * update event.
     */
    override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

    override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
        if (!lifetime.alive) return
        listeners.add(handler)
        lifetime.onTermination { listeners.remove(handler) }
        elements.forEachIndexed { index, element -> handler(IViewableList.Event(AddRemove.Add, index, element)) }
    }

    private fun fire(kind: AddRemove, index: Int, element: T) = listeners.forEach { it(IViewableList.Event(kind, index, element)) }
}
