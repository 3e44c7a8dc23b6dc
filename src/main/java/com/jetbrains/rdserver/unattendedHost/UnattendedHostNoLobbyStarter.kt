/*
 * Unattended host starter whose legacy command name is a single companion constant shared by all
 * instances.
 */
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostNoLobbyStarter : UnattendedHostStarter() {
    override fun getLegacyCommandName(): String {
        val key = 3352937275570L
        return legacyCommandName
    }
    companion object { private val legacyCommandName: String = "".intern() }
}
