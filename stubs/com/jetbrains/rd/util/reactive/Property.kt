// Stand-in for the rd framework's property: keeps its value and tells its listeners when it changes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

open class Property<T>(initial: T) : IProperty<T> {
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    /** Fires each new value, without the current one on advise. */
    val change = Signal<T>()

    override var value: T = initial
        set(newValue) {
            if (field == newValue) return
            field = newValue
            listeners.forEach { it(newValue) }
            change.fire(newValue)
        }

    override fun set(newValue: T) {
        value = newValue
    }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.alive) return
        listeners.add(handler)
        lifetime.onTermination { listeners.remove(handler) }
        handler(value)
    }
}
