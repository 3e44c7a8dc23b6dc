/*
 * Runs a local SSH agent endpoint and forwards its requests to a remote connection. start()
 * launches a daemon thread that opens the IPC endpoint and signals success through agentStarted,
 * then accepts clients one after another. For each client, processAcceptedIPC splits the incoming
 * stream into length-prefixed frames, and processIncomingMessage answers each frame, calling
 * sshRemoteAgentProxy for identity lists and signatures. The lazily created ipcKey and agentIpc
 * are shared by the thread, close() and the lifetime handler. Terminating the lifetime closes the
 * IPC, and a ClosedChannelException then ends the accept loop.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly

/**
 * Mediates between client SSH services and [SshAgentIpc].
 *
 * @param lifetime When terminated, the forwarder closes the IPC channel.
 * @param sshRemoteAgentProxy RD protocol wiring for identity requests and signing operations.
 * @param ipcKeyToReuse Optional IPC key to reuse.
 *                      If available, this key is used instead of generating a new one.
 */

class SshAgentForwarder(
  val lifetime: Lifetime,
  private val sshRemoteAgentProxy: SshAgentConnection,
  private val ipcKeyToReuse: String?,
) {
  /**
   * Holds state shared by every instance: the string tables, the logger and the platform IPC
   * factory.
   */
  companion object {
    // Obfuscated string table, unpacked from two packed segments
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(34).also { table ->
      val next = unpackSegment("", 8, 78, table, 0)
      // The second segment starts at the index returned for the first, so both segments fill one
      // 34-slot table in sequence.
      unpackSegment("", 16, 30, table, next)
    }
    /**
     * Has the same size and indexing as encodedStrings; a null slot means that entry has not been
     * decoded yet.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(34)

    private val logger: Logger = logger<SshAgentForwarder>()
    /**
     * The factory is chosen once, when the class is loaded: Unix domain sockets on Unix and named
     * pipes on Windows. On any other OS, error() makes companion initialization fail, so the first
     * use of SshAgentForwarder throws.
     */
    val ipcFactory: SshAgentIpcFactory = when {
      SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
      SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
      else -> error(decodeString(1544135670 - 6202, 1544135670 + 9475, 74716795232918L.toInt()))
    }

    // Each entry is prefixed by its length, except the first one whose length is given
    private fun unpackSegment(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // An empty packed string leaves the table untouched and returns start, so the next segment
      // writes from the same index.
      if (packed.isEmpty()) return start
      var count = start
      var length = firstLength
      // Starts at -1 because each pass increments the offset first. With firstLength 8, the first
      // entry is chars 0..7 and offset becomes 8, where the next length char is read. The next
      // pass moves to 9, skipping that length char.
      var offset = -1
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // The mask repeats every 7 positions, and each char is XORed with key xor mask, so the
          // same key gives a different value at each position.
          val mask = when (i % 7) {
            0 -> 91
            1 -> 102
            2 -> 34
            3 -> 111
            4 -> 118
            5 -> 7
            else -> 113
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interned so that equal entries share one String instance.
        table[count++] = String(chars).intern()
        offset += length
        // Stops once the offset reaches the end; a length char that points past the end makes
        // substring throw.
        if (offset >= packed.length) return count
        length = packed[offset].code
      }
    }

    // Decodes an entry of the string table once and caches the result
    private fun decodeString(id: Int, seed: Int, stringKey: Int): String {
      // The index is masked to 16 bits but must land in 0..33, or the array access throws.
      val index = (id xor stringKey xor 0x690b) and 0xffff
      // Each slot is decoded at most once; later calls return the cached string.
      if (decodedStrings[index] == null) {
        // A missing entry returns an empty string without caching anything, so a later call tries
        // again.
        val chars = encodedStrings[index]?.toCharArray() ?: return ""
        // The shift comes from the low byte of the entry's first char through a fixed 256-way
        // table, with else covering 255.
        val shift = when (chars[0].code and 0xff) {
          0 -> 72
          1 -> 133
          2 -> 229
          3 -> 175
          4 -> 119
          5 -> 106
          6 -> 31
          7 -> 109
          8 -> 88
          9 -> 46
          10 -> 111
          11 -> 146
          12 -> 3
          13 -> 89
          14 -> 235
          15 -> 6
          16 -> 170
          17 -> 183
          18 -> 123
          19 -> 80
          20 -> 210
          21 -> 54
          22 -> 248
          23 -> 242
          24 -> 171
          25 -> 251
          26 -> 44
          27 -> 164
          28 -> 161
          29 -> 186
          30 -> 59
          31 -> 234
          32 -> 2
          33 -> 67
          34 -> 180
          35 -> 76
          36 -> 91
          37 -> 37
          38 -> 245
          39 -> 209
          40 -> 192
          41 -> 85
          42 -> 30
          43 -> 28
          44 -> 10
          45 -> 219
          46 -> 21
          47 -> 18
          48 -> 169
          49 -> 121
          50 -> 158
          51 -> 174
          52 -> 221
          53 -> 241
          54 -> 163
          55 -> 116
          56 -> 81
          57 -> 246
          58 -> 218
          59 -> 178
          60 -> 23
          61 -> 215
          62 -> 231
          63 -> 137
          64 -> 224
          65 -> 152
          66 -> 90
          67 -> 126
          68 -> 19
          69 -> 108
          70 -> 143
          71 -> 232
          72 -> 173
          73 -> 206
          74 -> 211
          75 -> 66
          76 -> 193
          77 -> 149
          78 -> 194
          79 -> 165
          80 -> 12
          81 -> 227
          82 -> 156
          83 -> 47
          84 -> 33
          85 -> 115
          86 -> 155
          87 -> 191
          88 -> 95
          89 -> 132
          90 -> 86
          91 -> 35
          92 -> 128
          93 -> 1
          94 -> 243
          95 -> 63
          96 -> 73
          97 -> 114
          98 -> 236
          99 -> 187
          100 -> 167
          101 -> 177
          102 -> 64
          103 -> 172
          104 -> 36
          105 -> 181
          106 -> 203
          107 -> 83
          108 -> 240
          109 -> 7
          110 -> 25
          111 -> 202
          112 -> 93
          113 -> 29
          114 -> 200
          115 -> 230
          116 -> 78
          117 -> 217
          118 -> 185
          119 -> 188
          120 -> 140
          121 -> 122
          122 -> 189
          123 -> 22
          124 -> 32
          125 -> 207
          126 -> 239
          127 -> 48
          128 -> 97
          129 -> 247
          130 -> 204
          131 -> 20
          132 -> 139
          133 -> 11
          134 -> 0
          135 -> 154
          136 -> 77
          137 -> 5
          138 -> 75
          139 -> 50
          140 -> 250
          141 -> 110
          142 -> 15
          143 -> 57
          144 -> 16
          145 -> 65
          146 -> 39
          147 -> 62
          148 -> 253
          149 -> 74
          150 -> 150
          151 -> 162
          152 -> 223
          153 -> 82
          154 -> 56
          155 -> 220
          156 -> 176
          157 -> 113
          158 -> 153
          159 -> 40
          160 -> 71
          161 -> 105
          162 -> 49
          163 -> 102
          164 -> 225
          165 -> 60
          166 -> 199
          167 -> 136
          168 -> 195
          169 -> 131
          170 -> 118
          171 -> 157
          172 -> 205
          173 -> 124
          174 -> 142
          175 -> 100
          176 -> 53
          177 -> 101
          178 -> 244
          179 -> 222
          180 -> 27
          181 -> 8
          182 -> 51
          183 -> 130
          184 -> 38
          185 -> 17
          186 -> 43
          187 -> 14
          188 -> 79
          189 -> 92
          190 -> 24
          191 -> 98
          192 -> 228
          193 -> 168
          194 -> 26
          195 -> 103
          196 -> 120
          197 -> 151
          198 -> 214
          199 -> 13
          200 -> 127
          201 -> 190
          202 -> 129
          203 -> 198
          204 -> 34
          205 -> 255
          206 -> 179
          207 -> 55
          208 -> 213
          209 -> 96
          210 -> 4
          211 -> 160
          212 -> 9
          213 -> 233
          214 -> 104
          215 -> 166
          216 -> 148
          217 -> 144
          218 -> 69
          219 -> 107
          220 -> 208
          221 -> 61
          222 -> 237
          223 -> 252
          224 -> 87
          225 -> 197
          226 -> 84
          227 -> 125
          228 -> 184
          229 -> 117
          230 -> 216
          231 -> 212
          232 -> 135
          233 -> 45
          234 -> 238
          235 -> 147
          236 -> 145
          237 -> 112
          238 -> 254
          239 -> 159
          240 -> 68
          241 -> 52
          242 -> 94
          243 -> 182
          244 -> 138
          245 -> 134
          246 -> 99
          247 -> 42
          248 -> 249
          249 -> 141
          250 -> 201
          251 -> 226
          252 -> 58
          253 -> 70
          254 -> 196
          else -> 41
        }
        // The low byte of seed xor stringKey seeds the even key, and the next byte seeds the odd
        // key. Each is reduced by shift and wrapped into 0..255; for example, a low byte of 10
        // with shift 72 gives -62, then 194.
        val mixed = seed xor stringKey
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After a char is decoded, its key is
        // rotated right by 3 within 8 bits and XORed with that decoded char, so each char depends
        // on the earlier chars of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      // The slot is always filled by this point, because the only early exit returns before
      // reaching it.
      return decodedStrings[index]!!
    }
  }

  /**
   * Runs when the lifetime ends, and exceptions are logged instead of thrown. close() reads the
   * lazy agentIpc, so ending the lifetime before any use creates the IPC just to close it.
   */
  init {
    lifetime.onTermination {
      runCatching { close() }.getOrLogException(logger)
    }
  }

  /**
   * Created unstarted and only launched by start(); as a daemon it does not keep the JVM alive.
   * Any Throwable escaping startForwarding is logged here.
   */
  private val forwardingThread = thread(start = false, isDaemon = true,
                                        name = decodeString(411690870 + 60240, -411821940 + 61036, 70012673637327L.toInt())) {
    try {
      startForwarding()
    }
    catch (e: Throwable) {
      logger.error(decodeString(-813420420 + 13637, -813420420 + 3166, 36643847539925L.toInt()), e)
    }
  }

  /**
   * Reuses the supplied key only when the IPC service is enabled, a key was given, and no endpoint
   * exists for it yet; otherwise the factory generates a new key. Computed once, on first access.
   */
  val ipcKey: String by lazy {
    if (SshAgentIpcService.isEnabled() && ipcKeyToReuse != null && !ipcFactory.exists(ipcKeyToReuse)) {
      ipcKeyToReuse
    }
    else {
      ipcFactory.generateKey()
    }
  }

  /**
   * Built on first access, by whichever comes first: the forwarding thread, getSshAgentIpc() or
   * close().
   */
  private val agentIpc: SshAgentIpc by lazy {
    ipcFactory.create(ipcKey)
  }

  /**
   * Completed once the IPC is open, or exceptionally if opening fails; start() awaits it to report
   * the outcome to its caller.
   */
  private val agentStarted = CompletableDeferred<Unit>()

  @TestOnly
  fun getSshAgentIpc(): SshAgentIpc = agentIpc

  private fun startForwarding() {
    val stringKey = 23350785055153L.toInt()
    // Read once. When it is false the loop never runs, but the IPC is still opened, agentStarted
    // completed, and the IPC closed in finally.
    val enabled = SshAgentIpcService.isEnabled()
    try {
      agentIpc.open()
      agentStarted.complete(Unit)
      logger.info(decodeString(-952092480 - 18439, 952092480 + 23388, stringKey))

      // Each connection is handled to completion before the next accept, so clients are served one
      // at a time.
      while (lifetime.isAlive && enabled && agentIpc.isOpen) {
        try {
          // use closes the accepted streams after each connection, whether it ends normally or by
          // exception.
          agentIpc.accept().use { streams ->
            logger.info(decodeString(-952092480 - 18434, 952092480 + 25438, stringKey))
            try {
              processAcceptedIPC(streams)
            }
            catch (e: ClosedChannelException) {
              throw e // Handled by the outer catch, which stops the loop
            }
            catch (t: Throwable) {
              // Other failures are only logged, so one faulty connection does not stop accepting.
              logger.error(decodeString(-952092480 - 18433, 952092480 + 36844, stringKey), t)
            }
          }
        }
        catch (e: ClosedChannelException) {
          // A closed channel, whether from accept or rethrown by processing, ends the loop.
          logger.info(decodeString(-952092480 - 18436, -952092480 - 30524, stringKey) + agentIpc.key +
                      decodeString(-952092480 - 18435, -952092480 - 25030, stringKey) + e.message)
          break
        }
      }
    }
    catch (e: IOException) {
      // Only failures before agentStarted is completed reach start(); completing an already
      // completed deferred has no effect, so later errors are only logged.
      agentStarted.completeExceptionally(e)
      logger.error(decodeString(-952092480 - 18447, 952092480 + 18825, stringKey), e)
    }
    catch (t: Throwable) {
      agentStarted.completeExceptionally(t)
      logger.error(decodeString(-952092480 - 18443, 952092480 + 31785, stringKey), t)
    }
    finally {
      // Close the IPC resource
      try {
        // Runs on every exit path. The IOException catch lets cleanup still run after a failed
        // close.
        agentIpc.close()
      }
      catch (e: IOException) {
        logger.error(decodeString(-952092480 - 18442, 952092480 + 26861, stringKey), e)
      }

      logger.trace(decodeString(-952092480 - 18441, 952092480 + 29178, stringKey) + agentIpc.key)

      // Clean up the IPC resource
      try {
        agentIpc.cleanup()
      }
      catch (t: Throwable) {
        logger.warn(decodeString(-952092480 - 18444, -952092480 - 25116, stringKey) + t.message)
      }
    }
  }

  /**
   * Reads frames until EOF: a 4-byte big-endian length, then that many bytes. For example, 00 00
   * 00 05 is followed by 5 bytes. Each frame is wrapped in its own stream, so a handler cannot
   * read past its own frame.
   */
  private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
    val stringKey = 83941831667797L.toInt()
    // Read once per connection and used for every frame on it.
    val bypassed = SshAgentIpcService.isBypassed()
    DataInputStream(streams.inputStream).use { incomingStream ->
      DataOutputStream(streams.outputStream).use { outgoingStream ->
        try {
          while (true) {
            // EOF here is the normal end of a client connection and is handled by the EOFException
            // catch below.
            val length = incomingStream.readInt()

            if (!bypassed) {
              logger.trace { decodeString(990758130 + 54364, -990758130 - 65178, stringKey) + length }
            }
            DataInputStream(ByteArrayInputStream(incomingStream.readNBytes(length))).use { incomingMessageStream ->
              processIncomingMessage(incomingMessageStream, outgoingStream)
            }
          }
        }
        catch (e: EOFException) {
          // Should be a graceful agent connection close
          logger.info(decodeString(990758130 + 54365, 990758130 + 56467, stringKey))
        }
        catch (e: ClosedChannelException) {
          // Rethrown so that startForwarding stops accepting connections.
          logger.info(decodeString(990758130 + 54362, -990758130 - 48528, stringKey))
          throw e
        }
        catch (e: Throwable) {
          // Any other error, including a negative frame length rejected by readNBytes, ends only
          // this connection.
          logger.error(decodeString(990758130 + 54363, -990758130 - 55893, stringKey), e)
        }
      }
    }
  }

  /**
   * The first byte selects the command. The reply is built in a buffer so its length is known
   * before it is written.
   */
  private fun processIncomingMessage(
    incomingMessageStream: DataInputStream,
    dataOutputStream: DataOutputStream,
  ) {
    val stringKey = 25651886463085L.toInt()
    val messageType = incomingMessageStream.readByte()

    val byteArrayOutputStream = ByteArrayOutputStream()
    val bypassed = SshAgentIpcService.isBypassed()
    val outputStream = DataOutputStream(byteArrayOutputStream)

    when {
      // Extension requests read the name with readUTF, which expects a 2-byte length and modified
      // UTF-8, and are answered with a single failure byte.
      messageType == SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
        if (!bypassed && logger.isTraceEnabled) {
          logger.trace(decodeString(-1953205140 + 32006, -1953205140 + 32220, stringKey))
        }
        val extension = incomingMessageStream.readUTF()
        if (!bypassed) {
          logger.trace { decodeString(-1953205140 + 32007, -1953205140 + 20100, stringKey) + extension }
          outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
        }
      }
      // The reply is a type byte and an identity count, then a length-prefixed key blob and
      // comment for each identity. Two identities give the int 2 followed by four length-prefixed
      // fields.
      messageType == SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        if (!bypassed && logger.isTraceEnabled) {
          logger.trace(decodeString(-1953205140 + 32004, 1953205140 - 24635, stringKey))
        }
        val identities = try {
          sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
        }
        catch (t: Throwable) {
          logger.warn(decodeString(-1953205140 + 32005, 1953205140 - 30996, stringKey), t)
          // A failed remote call becomes an empty list, so the client receives an answer with
          // count 0 instead of an error.
          emptyList()
        }
        if (!bypassed) {
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(-1953205140 + 32018, -1953205140 + 4599, stringKey))
          }
          outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
          outputStream.writeInt(identities.size)
        }
        identities.forEach { (keyBlob, comment) ->
          if (bypassed) {
            dataOutputStream.writeInt(comment.size)
            dataOutputStream.write(comment)
            return
          }
          outputStream.writeInt(keyBlob.size)
          outputStream.write(keyBlob)
          outputStream.writeInt(comment.size)
          outputStream.write(comment)
        }
      }
      // Fields are read in order: key blob length and bytes, data length and bytes, then an int of
      // flags, which is passed on as unsigned.
      messageType == SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
        if (!bypassed && logger.isTraceEnabled) {
          logger.trace(decodeString(-1953205140 + 32019, 1953205140 - 8550, stringKey))
        }
        val keyBlobSize = incomingMessageStream.readInt()
        val keyBlob = incomingMessageStream.readNBytes(keyBlobSize)
        val dataToSignSize = incomingMessageStream.readInt()
        val dataToSign = incomingMessageStream.readNBytes(dataToSignSize)
        val flags = incomingMessageStream.readInt()

        // Exceptions from sign are not caught here; they reach processAcceptedIPC, which logs them
        // and ends the connection.
        val result = sshRemoteAgentProxy.sign(SignRequestArg(
          keyBlob,
          dataToSign,
          flags.toUInt(),
          agentIpc.requesterProcessInfo,
        ))

        if (!bypassed && logger.isTraceEnabled) {
          logger.trace(decodeString(-1953205140 + 32016, -1953205140 + 29268, stringKey))
        }
        // Success yields a sign-response byte plus a length-prefixed signature; failure yields a
        // single failure byte.
        when (result) {
          is SuccessSignRequestResult -> {
            if (!bypassed) {
              if (logger.isTraceEnabled) {
                logger.trace(decodeString(-1953205140 + 32017, 1953205140 - 30339, stringKey))
              }
              outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
              outputStream.writeInt(result.signature.size)
              outputStream.write(result.signature)
            }
          }
          is FailureSignRequestResult -> {
            if (!bypassed) {
              if (logger.isTraceEnabled) {
                logger.trace(decodeString(-1953205140 + 32014, 1953205140 - 5010, stringKey))
              }
              outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
            }
          }
        }
      }
      else -> {
        // Unknown types add no payload, so the reply is a frame whose length is 0.
        if (bypassed || logger.isTraceEnabled) {
          logger.trace(decodeString(-1953205140 + 32015, -1953205140 + 25596, stringKey) + messageType)
        }
      }
    }

    // Every handled message ends with one length-prefixed frame, written here after the command
    // switch.
    val response = byteArrayOutputStream.toByteArray()

    dataOutputStream.writeInt(response.size)
    dataOutputStream.write(response)

  }

  /**
   * A second call while the thread is alive throws. When the service is enabled, this suspends
   * until the IPC is open and rethrows an open failure; otherwise it returns at once.
   */
  suspend fun start() {
    val enabled = SshAgentIpcService.isEnabled()
    if (!forwardingThread.isAlive) {
      forwardingThread.start()
      if (enabled) agentStarted.await()
    }
    else {
      throw IllegalArgumentException(decodeString(135264240 - 14978, 135264240 - 14015, 61276433667195L.toInt()))
    }
  }

  /**
   * Blocks for up to timeoutMs; under Thread.join, 0 waits until the thread ends.
   */
  fun waitFor(timeoutMs: Long) {
    forwardingThread.join(timeoutMs)
  }

  /**
   * Reflects the forwarding thread, not whether the IPC is still open.
   */
  val isAlive: Boolean get() = forwardingThread.isAlive

  /**
   * An IOException reaches the caller; the lifetime termination handler logs it instead.
   */
  @Throws(IOException::class)
  fun close(): Unit = agentIpc.close()
}
