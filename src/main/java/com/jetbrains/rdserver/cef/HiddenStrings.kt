// Stand-in for the hidden-string helpers: the strings stay hidden, so each one reads as "".
package com.jetbrains.rdserver.cef

internal fun <T> dn(encoded: String): String = ""

internal fun <T> m(id: Long, encoded: String = ""): String = ""
