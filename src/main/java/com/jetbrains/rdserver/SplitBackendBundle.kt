package com.jetbrains.rdserver

/** The messages of the server side; it holds no texts, so a message reads as its key. */
object SplitBackendBundle {
    fun message(key: String, vararg params: Any): String = key
}
