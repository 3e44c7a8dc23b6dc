/*
 * Fixed switches: isEnabled always answers true and isBypassed always answers false.
 */
package com.jetbrains.rdserver.sshAgentProxy

/** Switches of the SSH agent forwarding: it is on, and the agent requests are answered. */
object SshAgentIpcService {
  fun isEnabled(): Boolean = true

  fun isBypassed(): Boolean = false
}
