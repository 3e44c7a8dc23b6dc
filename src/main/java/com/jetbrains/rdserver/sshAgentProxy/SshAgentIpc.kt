/*
 * Contract for a local endpoint that SSH agent requests arrive on: open it, loop on accept to get
 * each client's stream pair, then close it and clean up.
 */
package com.jetbrains.rdserver.sshAgentProxy

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * The local endpoint that SSH agent clients on this machine connect to, named by [key].
 * Connections are accepted one at a time.
 */
interface SshAgentIpc {
  /**
   * Closes the output inside use on the input, so the input is closed even when closing the output
   * throws.
   */
  class Streams(val inputStream: InputStream, val outputStream: OutputStream) : Closeable {
    override fun close() {
      inputStream.use { outputStream.close() }
    }
  }

  val key: String

  /** Who is on the other end of the connection accepted last, when the system tells. */
  val requesterProcessInfo: String?

  val isOpen: Boolean

  @Throws(IOException::class)
  fun open()

  /** Waits for the next connection; throws [java.nio.channels.ClosedChannelException] once the endpoint is closed. */
  @Throws(IOException::class)
  fun accept(): Streams

  @Throws(IOException::class)
  fun close()

  /** Removes what the endpoint left behind. */
  fun cleanup()
}
