/*
 * Implements the agent endpoint as a Unix domain server socket at a file path. The factory puts
 * the path inside a fresh temp directory, open binds there, and accept takes one client at a time
 * and keeps its channel so that the peer's user can be read. cleanup deletes the socket file.
 */
package com.jetbrains.rdserver.sshAgentProxy

import jdk.net.ExtendedSocketOptions
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

/** Agent endpoints as Unix domain sockets; a key is the socket's path. */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun generateKey(): String {
    // A new directory per key keeps socket paths apart; it is marked for deletion at JVM exit,
    // which succeeds only if the directory is empty by then.
    val folder = Files.createTempDirectory("ssh-agent")
    folder.toFile().deleteOnExit()
    return folder.resolve("agent.sock").toString()
  }

  /**
   * True for any file at the path, not only a socket.
   */
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  private val path = Path.of(key)

  @Volatile
  private var server: ServerSocketChannel? = null

  @Volatile
  private var connection: SocketChannel? = null

  /**
   * User name from the peer credentials of the connection accepted last; null before any accept.
   */
  override val requesterProcessInfo: String?
    get() = connection?.getOption(ExtendedSocketOptions.SO_PEERCRED)?.user?.name

  override val isOpen: Boolean get() = server?.isOpen == true

  override fun open() {
    Files.createDirectories(path.parent)
    // Binding fails when a file already exists at the path, so a leftover socket file has to be
    // removed before opening.
    server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
  }

  override fun accept(): SshAgentIpc.Streams {
    // A server that was never opened throws as if it were closed.
    val channel = (server ?: throw ClosedChannelException()).accept()
    connection = channel
    return SshAgentIpc.Streams(Channels.newInputStream(channel), Channels.newOutputStream(channel))
  }

  override fun close() {
    // Leaves the socket file in place; cleanup removes it.
    server?.close()
  }

  override fun cleanup() {
    Files.deleteIfExists(path)
  }
}
