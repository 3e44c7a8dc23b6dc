// Stand-in for the rd framework's signal: delivers each fired value to its listeners (a signal of Unit fires with no value).
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> {
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    fun fire(value: T) = listeners.forEach { it(value) }

    fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.alive) return
        listeners.add(handler)
        lifetime.onTermination { listeners.remove(handler) }
    }
}

fun Signal<Unit>.fire() = fire(Unit)
