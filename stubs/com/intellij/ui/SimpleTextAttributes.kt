// Stand-in for the host platform's text attributes.
package com.intellij.ui

class SimpleTextAttributes private constructor() {
    companion object {
        @JvmField
        val GRAY_ATTRIBUTES = SimpleTextAttributes()
    }
}
