/*
 * Implements the agent endpoint as a single-instance Windows named pipe through JNA calls into
 * Kernel32. open creates the pipe, and accept waits for a client and wraps the handle in byte
 * streams. Closing the output stream disconnects that client, so the same handle can be connected
 * again. close clears the shared handle, connects once itself to wake a blocked accept, and then
 * closes the handle; nothing is left behind to clean up.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.ClosedChannelException
import java.util.UUID

/**
 * Size requested for both the inbound and the outbound pipe buffer.
 */
private const val PIPE_BUFFER_SIZE = 8192

/** Agent endpoints as Windows named pipes; a key is the pipe's name. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  /**
   * A random UUID gives a name that no other endpoint uses.
   */
  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-" + UUID.randomUUID()

  // A pipe that is there but busy lets the wait time out rather than fail with "file not found"
  override fun exists(key: String): Boolean =
    Kernel32.INSTANCE.WaitNamedPipe(key, 1) || Native.getLastError() != WinError.ERROR_FILE_NOT_FOUND

  override fun create(key: String): SshAgentIpc = WindowsNamedPipeSshAgentIpc(key)
}

class WindowsNamedPipeSshAgentIpc(override val key: String) : SshAgentIpc {
  private val kernel32 = Kernel32.INSTANCE

  @Volatile
  private var pipe: WinNT.HANDLE? = null

  override val requesterProcessInfo: String?
    get() {
      // Resolves the connected client's process id to its executable when the system shows it,
      // else to the bare pid; null when no pipe is held or the call fails. Example: pid 4242 with
      // no readable command gives "4242".
      val processId = WinDef.ULONGByReference()
      if (!kernel32.GetNamedPipeClientProcessId(pipe ?: return null, processId)) return null
      val pid = processId.value.toLong()
      return ProcessHandle.of(pid).flatMap { it.info().command() }.orElse(pid.toString())
    }

  /**
   * Open means a handle is held; close clears it first.
   */
  override val isOpen: Boolean get() = pipe != null

  override fun open() {
    // At most one instance, so one client is served at a time, in blocking byte mode for both
    // writing and reading.
    val handle = kernel32.CreateNamedPipe(key, WinBase.PIPE_ACCESS_DUPLEX,
                                          WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_READMODE_BYTE or WinBase.PIPE_WAIT,
                                          1, PIPE_BUFFER_SIZE, PIPE_BUFFER_SIZE, 0, null)
    // lastError has to be read right after the failing call, before another native call replaces
    // the error code.
    if (handle == WinBase.INVALID_HANDLE_VALUE) throw lastError()
    pipe = handle
  }

  override fun accept(): SshAgentIpc.Streams {
    // Copied to a local, so close() clearing the field does not change the handle this wait uses.
    val handle = pipe ?: throw ClosedChannelException()
    // A client that connected between creation and this call makes ConnectNamedPipe fail with
    // ERROR_PIPE_CONNECTED, which still counts as connected.
    val connected = kernel32.ConnectNamedPipe(handle, null) || Native.getLastError() == WinError.ERROR_PIPE_CONNECTED
    // close() clears pipe before it connects its waker, so the woken call sees null here and hands
    // out no streams.
    if (pipe == null) throw ClosedChannelException() // woken by close()
    if (!connected) throw lastError()
    // Both streams share the handle: closing the input leaves the pipe alone, and closing the
    // output disconnects the client.
    return SshAgentIpc.Streams(PipeInputStream(handle), PipeOutputStream(handle))
  }

  override fun close() {
    val handle = pipe ?: return
    // Cleared before waking, so the woken accept throws ClosedChannelException.
    pipe = null
    // Connect once to wake an accept() that waits for a client
    val waker = kernel32.CreateFile(key, WinNT.GENERIC_READ or WinNT.GENERIC_WRITE, 0, null, WinNT.OPEN_EXISTING, 0, null)
    // If no accept is waiting the open can fail; then only the server handle is closed.
    if (waker != WinBase.INVALID_HANDLE_VALUE) kernel32.CloseHandle(waker)
    kernel32.CloseHandle(handle)
  }

  // A named pipe is gone with its last handle
  override fun cleanup() {}

  /**
   * Formats the calling thread's last native error, so it has to be built right after the failed
   * call.
   */
  private fun lastError() = IOException(Kernel32Util.formatMessage(Native.getLastError()))

  private inner class PipeInputStream(private val handle: WinNT.HANDLE) : InputStream() {
    // Reads through the array overload and widens to 0..255, so byte 0xFF returns 255 rather than
    // the -1 of end of stream.
    override fun read(): Int {
      val byte = ByteArray(1)
      return if (read(byte, 0, 1) == -1) -1 else byte[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      // Zero length returns 0 without a native call, as InputStream requires.
      if (len == 0) return 0
      // Reads into a fresh buffer and copies only the bytes actually read into b at off.
      val buffer = ByteArray(len)
      val read = IntByReference()
      if (!kernel32.ReadFile(handle, buffer, len, read, null)) {
        // ERROR_BROKEN_PIPE means the client closed its end, and is reported as end of stream.
        if (Native.getLastError() == WinError.ERROR_BROKEN_PIPE) return -1
        throw lastError()
      }
      buffer.copyInto(b, off, 0, read.value)
      return read.value
    }
  }

  // Closing it ends the client's connection, so that the pipe can accept the next one
  private inner class PipeOutputStream(private val handle: WinNT.HANDLE) : OutputStream() {
    /**
     * Makes a second close a no-op, so the pipe is not flushed or disconnected twice.
     */
    private var closed = false

    /**
     * Single-byte write goes through the array overload and keeps the low eight bits.
     */
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
      // Copies the slice because WriteFile takes the array from its start.
      if (!kernel32.WriteFile(handle, b.copyOfRange(off, off + len), len, IntByReference(), null)) throw lastError()
    }

    override fun close() {
      if (closed) return
      closed = true
      // Flushes first, so the client has read all written data before the disconnect discards
      // whatever is still unread.
      kernel32.FlushFileBuffers(handle)
      // Afterwards the same handle can be passed to ConnectNamedPipe again for the next client.
      kernel32.DisconnectNamedPipe(handle)
    }
  }
}
