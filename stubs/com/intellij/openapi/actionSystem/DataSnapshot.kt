// Stand-in for the host platform's snapshot of the data that a data provider reads.
package com.intellij.openapi.actionSystem

interface DataSnapshot {
    operator fun <T : Any> get(key: DataKey<T>): T?
}
