// Stand-in for the host platform's map from a key to a collection of values.
package com.intellij.util.containers

class MultiMap<K, V> {
    private val map = LinkedHashMap<K, MutableList<V>>()

    fun get(key: K): Collection<V> = map[key] ?: emptyList()

    fun putValue(key: K, value: V) {
        map.getOrPut(key) { ArrayList() }.add(value)
    }

    fun remove(key: K, value: V): Boolean {
        val values = map[key] ?: return false
        val removed = values.remove(value)
        if (values.isEmpty()) map.remove(key)
        return removed
    }

    fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries
}
