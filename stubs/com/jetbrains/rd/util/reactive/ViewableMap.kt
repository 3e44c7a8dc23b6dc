// Stand-in for the rd framework's observable map: reports each entry added or removed.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ViewableMap<K : Any, V : Any> private constructor(private val map: MutableMap<K, V>) : Map<K, V> by map {
    private val listeners = CopyOnWriteArrayList<(AddRemove, K, V) -> Unit>()

    constructor() : this(ConcurrentHashMap())

    operator fun set(key: K, value: V) {
        // An equal value still reports a removal and an addition here; rd's ViewableMap then
        // reports nothing.
        map.put(key, value)?.let { fire(AddRemove.Remove, key, it) }
        fire(AddRemove.Add, key, value)
    }

    fun remove(key: K): V? = map.remove(key)?.also { fire(AddRemove.Remove, key, it) }

    /** Reports the present entries as added at once, then each change while [lifetime] is alive. */
    fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
        if (!lifetime.alive) return
        listeners.add(handler)
        lifetime.onTermination { listeners.remove(handler) }
        map.forEach { (key, value) -> handler(AddRemove.Add, key, value) }
    }

    private fun fire(kind: AddRemove, key: K, value: V) = listeners.forEach { it(kind, key, value) }
}
