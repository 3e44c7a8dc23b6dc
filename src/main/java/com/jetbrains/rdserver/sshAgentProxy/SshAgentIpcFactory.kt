/*
 * Creates endpoints, picks fresh keys for them, and checks whether a key is already taken.
 */
package com.jetbrains.rdserver.sshAgentProxy

interface SshAgentIpcFactory {
  /** A fresh key that no endpoint uses yet. */
  fun generateKey(): String

  fun exists(key: String): Boolean

  fun create(key: String): SshAgentIpc
}
