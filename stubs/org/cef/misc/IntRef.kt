// Stand-in for the browser embedding API's out-parameter holding an int.
package org.cef.misc

class IntRef {
    private var value = 0

    fun get(): Int = value

    fun set(value: Int) {
        this.value = value
    }
}
