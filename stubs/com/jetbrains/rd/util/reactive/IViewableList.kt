// Stand-in for the rd framework's observable list: reports each element added or removed.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IViewableList<out T> : List<T> {
    /**
     * rd's list events are instead separate Add, Update and Remove classes.
     */
    class Event<out T>(val kind: AddRemove, val index: Int, val value: T)

    /** Reports the present elements as added at once, then each change while [lifetime] is alive. */
    fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit)
}
