// Stand-in for the rd framework's optional value: a value that may be absent (None) or present (Just).
package com.jetbrains.rd.util

sealed class Maybe<out T> {
    object None : Maybe<Nothing>()
    class Just<out T>(val value: T) : Maybe<T>()

    val asNullable: T? get() = (this as? Just)?.value
}
