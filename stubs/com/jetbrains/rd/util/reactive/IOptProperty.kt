// Stand-in for the rd framework's mutable property that may have no value yet.
package com.jetbrains.rd.util.reactive

interface IOptProperty<T : Any> : IOptPropertyView<T> {
    fun set(newValue: T)
}
