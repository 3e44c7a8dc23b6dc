// Stand-in for the host platform's registry of switches; here a switch is set by the system property of its key.
package com.intellij.openapi.util.registry

object Registry {
    /**
     * A key that is not defined gives false here, while the platform's Registry throws.
     */
    @JvmStatic
    fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
