// Stand-in for the host platform's disposable interface.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
