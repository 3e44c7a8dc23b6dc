/*
 * Runs one traced attempt to get a connection and hand it to a connector. It first records an
 * empty marker span, then opens an active span around a bounded wait for a connection. On timeout
 * it logs a warning and returns; otherwise the connector receives the connection. Span names and
 * log text come from decodeString, which decodes slots of a table unpacked once at load and caches
 * each result.
 */
package com.jetbrains.rdserver.connect

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.W.n.W.I
import com.intellij.platform.split.connection.W.n.W.S
import com.intellij.platform.split.connection.n.W.e.Z
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Holds everything needed for one attempt; run is its only entry point.
 */
private class TracedConnectCoroutine(
  private val lifetime: Lifetime,
  private val transport: TransportType,
  private val endpoint: String,
  private val connector: ConnectionListenerStringProvider,
  private val reconnect: Boolean,
  private val clientConnectionEventListener: I,
) {

  suspend fun run() {

    val tracer = TelemetryManager.getTracer(RDCT)
    val backendConnectSpanName = decodeString(-917227860 - -16182, 917227860 + 6241, 40038602364597L.toInt())
    // The span is started and ended at once, so it marks the moment with zero duration.
    tracer.spanBuilder(backendConnectSpanName + decodeString(-917227860 - -16183, 917227860 - 11648, 40038602364597L.toInt())).startSpan().end()

    val activeSpan = tracer.spanBuilder(backendConnectSpanName).startSpan()
    try {
      // Spans opened while this scope is current get activeSpan as their parent; use closes the
      // scope before finally ends the span.
      activeSpan.makeCurrent().use {
        val connectorLifetime = lifetime.createNested()
        val connectTimeout = Z.b().W()
        // withTimeoutOrNull gives null when the wait runs out, which sends control to the warning
        // branch.
        val connection: S = withTimeoutOrNull(connectTimeout) {
          awaitConnection(clientConnectionEventListener, connectorLifetime)
        } ?: run {
          ConnectLog.logger().warn(decodeString(-917227860 - -16186, -917227860 - -9397, 40038602364597L.toInt()) + transport
                                   + decodeString(-917227860 - -16187, -917227860 - -14805, 40038602364597L.toInt()) + endpoint
                                   + decodeString(-917227860 - -16184, -917227860 - 7758, 40038602364597L.toInt()))
          // Returns from run itself; finally still ends the span, with no ERROR status set.
          return
        }
        // The outer lifetime is passed here, not connectorLifetime.
        connector.handleConnection(lifetime, connection, EdtScheduler, reconnect)
      }
    }
    catch (ce: CancellationException) {
      // Cancellation is rethrown as is, so a cancelled attempt is not marked ERROR.
      throw passThrough(ce)
    }
    catch (e: Throwable) {
      // Any other failure is marked on the span before it propagates.
      activeSpan.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      activeSpan.end()
    }
  }

  private fun passThrough(e: Throwable): Throwable {
    return e
  }
}

// Per-character masks used when unpacking the encoded string table.
private val STRING_TABLE_MASKS = intArrayOf(55, 11, 23, 11, 39, 14, 68)

// Maps the first character of an encoded entry to the shift applied to both running keys.
private val KEY_SHIFTS = intArrayOf(
  200, 17, 11, 217, 108, 54, 133, 221, 198, 49,
  61, 31, 183, 242, 13, 109, 136, 114, 26, 36,
  226, 105, 85, 219, 234, 39, 69, 191, 254, 93,
  214, 34, 35, 98, 177, 33, 71, 65, 40, 146,
  79, 29, 123, 120, 51, 4, 152, 87, 143, 205,
  223, 59, 158, 15, 44, 63, 118, 0, 138, 229,
  21, 103, 239, 195, 107, 148, 167, 172, 8, 187,
  135, 240, 238, 57, 147, 199, 10, 47, 251, 90,
  82, 203, 80, 196, 206, 25, 210, 62, 89, 73,
  159, 247, 22, 244, 48, 41, 179, 245, 14, 88,
  236, 110, 64, 50, 139, 5, 181, 227, 83, 211,
  72, 230, 95, 252, 106, 165, 127, 184, 76, 193,
  134, 28, 113, 19, 126, 102, 122, 18, 253, 144,
  163, 94, 32, 12, 84, 154, 42, 74, 2, 142,
  70, 46, 222, 116, 228, 174, 202, 60, 150, 250,
  182, 173, 171, 149, 213, 246, 45, 1, 66, 37,
  215, 132, 166, 231, 77, 169, 170, 129, 237, 168,
  20, 157, 225, 194, 130, 99, 212, 248, 153, 24,
  178, 141, 224, 156, 7, 164, 140, 58, 91, 115,
  162, 249, 117, 119, 201, 30, 9, 255, 67, 189,
  97, 241, 243, 186, 192, 100, 78, 43, 104, 232,
  16, 233, 55, 68, 125, 176, 160, 96, 52, 112,
  197, 209, 124, 145, 6, 137, 75, 128, 53, 218,
  3, 204, 38, 216, 190, 207, 131, 175, 81, 121,
  185, 180, 56, 151, 111, 86, 188, 101, 235, 27,
  23, 92, 208, 220, 155, 161,
)

/**
 * Filled once when the file's top-level values are initialized, before any decodeString call.
 */
private val encodedStrings: Array<String?> = unpackStringTable()
/**
 * Per-slot cache; a slot stays null until decodeString first fills it.
 */
private val decodedStrings = arrayOfNulls<String>(8)

// Two blobs of length-prefixed entries, each masked with its own key.
private fun unpackStringTable(): Array<String?> {
  val table = arrayOfNulls<String>(8)
  var count = 0
  for ((blob, firstLength, mask) in listOf(Triple("", 33, 64), Triple("", 20, 63))) {
    // The first entry's length comes from the triple; each later length is the character just
    // before that entry.
    var length = firstLength
    var offset = 0
    while (true) {
      val chars = blob.substring(offset, offset + length).toCharArray()
      var index = 0
      do {
        // Each character is XORed with the blob's mask combined with a per-position mask that
        // repeats every 7 characters; with mask 64 at index 9, the key is 64 xor 23 = 87.
        chars[index] = (chars[index].code xor (mask xor STRING_TABLE_MASKS[index % 7])).toChar()
        index++
      } while (index < chars.size)
      table[count++] = String(chars).intern()
      offset += length
      if (offset >= blob.length) break
      length = blob[offset].code
      offset++
    }
  }
  return table
}

private fun decodeString(id: Int, seed: Int, key: Int): String {
  // Only the low 16 bits pick the slot, which must fall within the table's 8 entries.
  val slot = (id xor key xor 0xffffa357.toInt()) and 0xffff
  decodedStrings[slot]?.let { return it }
  val chars = encodedStrings[slot]!!.toCharArray()
  // The low byte of the first encoded character selects one of 256 shifts.
  val shift = KEY_SHIFTS[chars[0].code and 0xff]
  val mixed = seed xor key
  // The low byte minus the shift, wrapped into 0..255: low byte 10 with shift 200 gives -190, then
  // 66.
  var evenKey = (mixed and 0xff) - shift
  if (evenKey < 0) {
    evenKey += 256
  }
  var oddKey = ((mixed and 0xffff) ushr 8) - shift
  if (oddKey < 0) {
    oddKey += 256
  }
  // Even positions use evenKey and odd ones use oddKey. After each character, its key rotates
  // right by 3 within 8 bits and is XORed with the decoded character, so the output depends on
  // every earlier character at that parity.
  for (index in chars.indices) {
    if (index % 2 == 0) {
      chars[index] = (chars[index].code xor evenKey).toChar()
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
    }
    else {
      chars[index] = (chars[index].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  decodedStrings[slot] = decoded
  return decoded
}
