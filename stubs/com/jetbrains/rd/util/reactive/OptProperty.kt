// Stand-in for the rd framework's property that may have no value yet: keeps the value once set.
package com.jetbrains.rd.util.reactive

class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
    override var valueOrNull: T? = initial
        private set

    /**
     * Tells no listener here; rd's OptProperty also fires its change.
     */
    override fun set(newValue: T) {
        valueOrNull = newValue
    }
}
