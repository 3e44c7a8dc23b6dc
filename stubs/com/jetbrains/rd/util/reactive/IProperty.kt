// Stand-in for the rd framework's mutable property.
package com.jetbrains.rd.util.reactive

interface IProperty<T> : IPropertyView<T> {
    fun set(newValue: T)
}
