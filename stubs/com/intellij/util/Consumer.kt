// Stand-in for the host platform's consumer callback.
package com.intellij.util

fun interface Consumer<T> {
    fun consume(t: T)
}
