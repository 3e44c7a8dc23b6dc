/*
 * Adds one duty to the universal starter: naming the command used before it.
 */
package com.jetbrains.rdserver.unattendedHost

/** A host starter that the platform also knows under the command it had before the universal starter. */
abstract class UnattendedHostStarter : UnattendedHostUniversalStarter() {
    abstract fun getLegacyCommandName(): String
}
