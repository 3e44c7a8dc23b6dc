// Stand-in for the host platform's icon manager, which a headless start activates.
package com.intellij.ui

object IconManager {
    @Volatile
    var isActivated: Boolean = false
        private set

    /**
     * The provider is ignored here, while the platform's IconManager installs it.
     */
    @JvmStatic
    fun activate(provider: Any?) {
        isActivated = true
    }
}
