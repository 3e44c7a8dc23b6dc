// Stand-in for the host platform's sink into which a data provider puts its data, now or on demand.
package com.intellij.openapi.actionSystem

interface DataSink {
    operator fun <T : Any> set(key: DataKey<T>, data: T?)

    fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)

    fun <T : Any> lazyNull(key: DataKey<T>)
}
