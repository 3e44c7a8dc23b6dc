/*
 * Runs an SSH agent forwarder against a client connection whose handlers hold a fresh Ed25519 key
 * pair, and talks to it as an agent client would, over the Unix domain socket at `ipcKey`. `ask`
 * frames one request and reads one reply. The tests check those replies, and how start, close and
 * the end of the lifetime create and remove the socket file. The shared lifetime ends after each
 * test, so a started forwarder stops with its test.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SshIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature

class SshAgentForwarderTest {
  private val lifetime = LifetimeDefinition()
  /**
   * A new key pair for each test instance; its encoded public key is the blob the agent lists and
   * the blob a sign request must name.
   */
  private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
  private val keyBlob = keys.public.encoded

  // The client's part: its agent holds the test's key pair and signs only with it
  private val connection = SshAgentConnection().apply {
    requestIdentitiesHandler = { listOf(SshIdentity(keyBlob, "test key".toByteArray())) }
    // A request naming any other key blob gets a failure result, which the second test sees as
    // reply type 5.
    signHandler = { arg ->
      if (!arg.keyBlob.contentEquals(keyBlob)) FailureSignRequestResult()
      else SuccessSignRequestResult(Signature.getInstance("Ed25519").run {
        initSign(keys.private)
        update(arg.dataToSign)
        sign()
      })
    }
  }
  /**
   * With no socket path given, the forwarder chooses its own `ipcKey`.
   */
  private val forwarder = SshAgentForwarder(lifetime, connection, null)

  @AfterEach
  fun end() = lifetime.terminate()

  private fun connect() = SocketChannel.open(UnixDomainSocketAddress.of(forwarder.ipcKey))

  // A plain agent client: sends one length-prefixed message, returns the answer's body
  private fun SocketChannel.ask(type: Int, vararg fields: Any): DataInputStream {
    // The body is the type byte and then the fields: an Int as four big-endian bytes, a String via
    // writeUTF with a two-byte length, a byte array as its four-byte length and its bytes.
    val message = ByteArrayOutputStream()
    DataOutputStream(message).run {
      writeByte(type)
      fields.forEach {
        when (it) {
          is Int -> writeInt(it)
          is String -> writeUTF(it)
          is ByteArray -> writeInt(it.size).also { _ -> write(it) }
        }
      }
    }
    // The body's length goes first, so the forwarder can read exactly one message.
    DataOutputStream(Channels.newOutputStream(this)).run { writeInt(message.size()); write(message.toByteArray()) }
    val input = DataInputStream(Channels.newInputStream(this))
    // Reads the reply's length and then exactly that many bytes, so the returned stream holds one
    // reply body that starts at its type byte.
    return DataInputStream(ByteArrayInputStream(input.readNBytes(input.readInt())))
  }

  /**
   * Reply 12 holds a count of 1, then the key blob and comment, each as a four-byte length and its
   * bytes; the sign request names that blob, the data and a zero Int, and its signature must
   * verify with the public key.
   */
  @Test
  fun `an agent client lists the client's identity and gets a signature that verifies`() {
    runBlocking { forwarder.start() }
    connect().use { agent ->
      agent.ask(11).run {
        assertEquals(12, readByte())
        assertEquals(1, readInt())
        assertArrayEquals(keyBlob, readNBytes(readInt()))
        assertEquals("test key", String(readNBytes(readInt())))
      }
      val data = "data to sign".toByteArray()
      agent.ask(13, keyBlob, data, 0).run {
        assertEquals(14, readByte())
        val signature = readNBytes(readInt())
        assertTrue(Signature.getInstance("Ed25519").run { initVerify(keys.public); update(data); verify(signature) })
      }
    }
  }

  @Test
  fun `a failing client and extensions get FAILURE, identities the client can't give are none`() {
    runBlocking { forwarder.start() }
    // Without an identities handler the agent answers with an empty list, a count of 0.
    connection.requestIdentitiesHandler = null
    connect().use { agent ->
      assertEquals(5, agent.ask(13, "other key".toByteArray(), "data".toByteArray(), 0).readByte())
      assertEquals(5, agent.ask(27, "query").readByte())
      agent.ask(11).run {
        assertEquals(12, readByte())
        assertEquals(0, readInt())
      }
    }
  }

  @Test
  fun `a second start fails, a start whose socket can't be made fails, and close removes the socket`() {
    runBlocking { forwarder.start() }
    assertTrue(Files.exists(Path.of(forwarder.ipcKey)))
    assertThrows(IllegalArgumentException::class.java) { runBlocking { forwarder.start() } }
    // The socket's parent is a regular file, so the socket can't be made; the timeout stops a
    // hanging start from stalling the test.
    val notAFolder = Files.createTempFile("agent", "").also { it.toFile().deleteOnExit() }
    val blocked = SshAgentForwarder(lifetime, connection, notAFolder.resolve("agent.sock").toString())
    assertThrows(IOException::class.java) { runBlocking { withTimeout(5000) { blocked.start() } } }
    // close stops the forwarder and removes its socket file; waitFor waits up to 5000 ms for it to
    // stop.
    forwarder.close()
    forwarder.waitFor(5000)
    assertFalse(forwarder.isAlive)
    assertFalse(Files.exists(Path.of(forwarder.ipcKey)))
  }

  @Test
  fun `the end of the lifetime removes the socket, whose key is then free for reuse`() {
    runBlocking { forwarder.start() }
    val key = forwarder.ipcKey
    // While the socket exists, another forwarder asked for the same key gets a different one.
    assertNotEquals(key, SshAgentForwarder(lifetime, connection, key).ipcKey)
    // Ending the lifetime removes the socket, after which a new forwarder can take the same path.
    lifetime.terminate()
    forwarder.waitFor(5000)
    assertFalse(Files.exists(Path.of(key)))
    val next = LifetimeDefinition()
    val reusing = SshAgentForwarder(next, connection, key)
    runBlocking { reusing.start() }
    assertEquals(key, reusing.ipcKey)
    assertTrue(Files.exists(Path.of(key)))
    // The @AfterEach method ends only `lifetime`, so this second one is ended here.
    next.terminate()
  }
}
