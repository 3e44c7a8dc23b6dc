/*
 * Starts a remote client's project session in ordered stages under one telemetry span, and keeps a
 * private table of encoded text that supplies the span and event names. startSession moves to the
 * EDT for the stages that open the session, deliver the solution and complete the start, and
 * records a span event after the first two. Between those stages it starts message delivery and
 * service preloading on the caller's context. SessionStartStrings fills its encoded table in its
 * initializer, and decode turns one entry into text on demand and caches the result per slot.
 */
package com.jetbrains.rdserver.connect

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager

import io.opentelemetry.api.trace.StatusCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun CoroutineScope.startSession(
          application: RemoteAppSessionImpl,
          perClientProtocolExtListenerManager: PerClientProtocolExtListenerManager,
          project: RemoteProjectSessionImpl,
          solution: Solution,
          sessionListener: RemoteClientSessionListener,
          sessionLifetimeDef: LifetimeDefinition,
) {
  // The same key, truncated to Int, goes to every decode call here, and decode mixes it into both
  // the slot choice and the character keys, so changing it changes which entry each call reads.
  val stringKey = 72621072407694L
  val span = TelemetryManager.getTracer(RDCT)
    .spanBuilder(SessionStartStrings.decode(1765381830 - 23029, 1765381830 - 8391, stringKey.toInt()))
    .startSpan()
  // Cancellation is rethrown untouched, so a cancelled start does not mark the span as failed. Any
  // other Throwable sets ERROR status before propagating, and finally ends the span on every path.
  try {
    // makeCurrent makes the span current for the block, and use closes that scope when the block
    // exits, before the catch clauses run.
    span.makeCurrent().use {
      // The session is opened first, on the EDT with the client's id in context and with any
      // modality allowed, so this stage can run even while a modal dialog is shown.
      withContext(Dispatchers.EDT + application.clientId.asContextElement() + ModalityState.any().asContextElement()) {
        openProjectSession(sessionListener, sessionLifetimeDef, project)
      }
      span.addEvent(SessionStartStrings.decode(1765381830 - 23025, -1765381830 - -8987, stringKey.toInt()))

      // Message delivery begins only after the open stage has returned, and before the solution is
      // delivered.
      perClientProtocolExtListenerManager.startDeliveringMessages(project as ClientProjectSession, solution)

      // Unlike the stages before and after it, this switch adds no client id element, so
      // deliverSolution sees whatever client id the outer context already carries.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        deliverSolution(solution)
      }
      span.addEvent(SessionStartStrings.decode(1765381830 - 23023, -1765381830 - -15180, stringKey.toInt()))

      // Preloading receives this function's receiver scope rather than an EDT context, so any work
      // it launches there belongs to the caller's scope.
      project.preloadServices(this@startSession)

      // The last stage repeats the first stage's context and also receives the solution.
      withContext(Dispatchers.EDT + application.clientId.asContextElement() + ModalityState.any().asContextElement()) {
        completeSessionStart(sessionListener, sessionLifetimeDef, project, solution)
      }
    }
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    span.setStatus(StatusCode.ERROR)
    throw e
  }
  finally {
    span.end()
  }
}

// Encoded string table of this file; entries are decoded once on first use and cached.
private object SessionStartStrings {
  /**
   * Raw entries written by unpack. decode reads a slot here and never writes it.
   */
  private val encoded: Array<String?> = arrayOfNulls(8)
  /**
   * Per-slot cache of decoded text, where null means that slot has not been decoded yet.
   */
  private val decoded: Array<String?> = arrayOfNulls(8)

  init {
    var count = 0
    count = unpack("", '\u001f'.code, 88, count)
    unpack("", '%'.code, 47, count)
  }

  // Splits a packed string into length-prefixed chunks and unmasks each chunk into the table.
  private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
    var count = start
    var position = 0
    var length = firstLength
    while (true) {
      // Each chunk after the first is preceded by one char whose code is that chunk's length,
      // which is read at 100 and skipped at 101.
      val chars = packed.substring(position, position + length).toCharArray()
      var i = 0
      do {
        // XOR with a mask that repeats every 7 chars is its own inverse, so applying the same key
        // and mask again restores the input.
        chars[i] = (chars[i].code xor (key xor maskFor(i % 7))).toChar()
        i++
      }
      while (i < chars.size)
      encoded[count++] = String(chars).intern()
      position += length
      // The returned count lets the next unpack call continue filling from the following slot.
      if (position >= packed.length) {
        return count
      }
      length = packed[position].code
      position++
    }
  }

  /**
   * i % 7 ranges over 0..6, so position 6 takes the else branch and gets the same mask as 5.
   */
  private fun maskFor(position: Int): Int = when (position) {
    0 -> 46
    1 -> 38
    2 -> 87
    3 -> 1
    4 -> 106
    5 -> 17
    else -> 17
  }

  fun decode(index: Int, seed: Int, key: Int): String {
    // Only slots 0..7 exist in both arrays, so a slot outside that range throws, and a slot with
    // no encoded entry throws at the !! below.
    val slot = (index xor key xor 0x605f) and 0xffff
    if (decoded[slot] == null) {
      val chars = encoded[slot]!!.toCharArray()
      // The low byte of the entry's first char picks the shift, so each entry's own content
      // selects part of its key.
      val shift = shiftFor(chars[0].code and 0xff)
      val mixed = seed xor key
      // Subtraction wraps into 0..255: with a low byte of 10 and a shift of 42, even is -32, which
      // becomes 224.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // This rotates the 8-bit key right by 3 and XORs in the decoded char; for key 1 the
          // rotation gives 32. Because the feedback uses the decoded output, each char depends on
          // every earlier char of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is interned and cached, so later calls for this slot skip the decoding loop.
      decoded[slot] = String(chars).intern()
    }
    return decoded[slot]!!
  }

  /**
   * The caller masks the marker to 0..255, so only 255 reaches the else branch.
   */
  private fun shiftFor(marker: Int): Int = when (marker) {
    0 -> 42
    1 -> 107
    2 -> 142
    3 -> 48
    4 -> 157
    5 -> 218
    6 -> 106
    7 -> 181
    8 -> 250
    9 -> 227
    10 -> 31
    11 -> 72
    12 -> 104
    13 -> 133
    14 -> 226
    15 -> 87
    16 -> 49
    17 -> 146
    18 -> 126
    19 -> 197
    20 -> 35
    21 -> 179
    22 -> 54
    23 -> 28
    24 -> 189
    25 -> 219
    26 -> 251
    27 -> 135
    28 -> 92
    29 -> 4
    30 -> 108
    31 -> 169
    32 -> 37
    33 -> 225
    34 -> 82
    35 -> 57
    36 -> 98
    37 -> 145
    38 -> 158
    39 -> 190
    40 -> 180
    41 -> 30
    42 -> 99
    43 -> 242
    44 -> 39
    45 -> 60
    46 -> 232
    47 -> 222
    48 -> 177
    49 -> 191
    50 -> 139
    51 -> 116
    52 -> 25
    53 -> 238
    54 -> 253
    55 -> 134
    56 -> 122
    57 -> 88
    58 -> 221
    59 -> 41
    60 -> 23
    61 -> 198
    62 -> 34
    63 -> 61
    64 -> 208
    65 -> 165
    66 -> 64
    67 -> 84
    68 -> 36
    69 -> 228
    70 -> 154
    71 -> 18
    72 -> 194
    73 -> 43
    74 -> 22
    75 -> 46
    76 -> 131
    77 -> 19
    78 -> 249
    79 -> 233
    80 -> 163
    81 -> 223
    82 -> 53
    83 -> 152
    84 -> 204
    85 -> 193
    86 -> 81
    87 -> 207
    88 -> 212
    89 -> 38
    90 -> 1
    91 -> 78
    92 -> 97
    93 -> 24
    94 -> 100
    95 -> 101
    96 -> 159
    97 -> 83
    98 -> 130
    99 -> 21
    100 -> 252
    101 -> 86
    102 -> 143
    103 -> 199
    104 -> 203
    105 -> 144
    106 -> 63
    107 -> 13
    108 -> 65
    109 -> 90
    110 -> 236
    111 -> 245
    112 -> 16
    113 -> 110
    114 -> 220
    115 -> 8
    116 -> 102
    117 -> 12
    118 -> 214
    119 -> 254
    120 -> 248
    121 -> 244
    122 -> 239
    123 -> 114
    124 -> 188
    125 -> 75
    126 -> 216
    127 -> 205
    128 -> 201
    129 -> 182
    130 -> 79
    131 -> 111
    132 -> 137
    133 -> 52
    134 -> 123
    135 -> 171
    136 -> 210
    137 -> 17
    138 -> 168
    139 -> 10
    140 -> 6
    141 -> 247
    142 -> 0
    143 -> 117
    144 -> 202
    145 -> 128
    146 -> 206
    147 -> 51
    148 -> 5
    149 -> 121
    150 -> 9
    151 -> 73
    152 -> 240
    153 -> 7
    154 -> 77
    155 -> 103
    156 -> 230
    157 -> 29
    158 -> 235
    159 -> 255
    160 -> 15
    161 -> 113
    162 -> 140
    163 -> 246
    164 -> 120
    165 -> 215
    166 -> 211
    167 -> 89
    168 -> 184
    169 -> 91
    170 -> 32
    171 -> 125
    172 -> 76
    173 -> 162
    174 -> 187
    175 -> 118
    176 -> 160
    177 -> 26
    178 -> 166
    179 -> 200
    180 -> 20
    181 -> 59
    182 -> 172
    183 -> 58
    184 -> 213
    185 -> 186
    186 -> 147
    187 -> 27
    188 -> 164
    189 -> 96
    190 -> 224
    191 -> 136
    192 -> 217
    193 -> 47
    194 -> 70
    195 -> 138
    196 -> 185
    197 -> 161
    198 -> 85
    199 -> 66
    200 -> 229
    201 -> 109
    202 -> 148
    203 -> 50
    204 -> 67
    205 -> 141
    206 -> 2
    207 -> 237
    208 -> 167
    209 -> 95
    210 -> 94
    211 -> 176
    212 -> 170
    213 -> 68
    214 -> 174
    215 -> 14
    216 -> 124
    217 -> 56
    218 -> 132
    219 -> 234
    220 -> 127
    221 -> 45
    222 -> 74
    223 -> 40
    224 -> 3
    225 -> 62
    226 -> 192
    227 -> 44
    228 -> 153
    229 -> 175
    230 -> 129
    231 -> 115
    232 -> 105
    233 -> 33
    234 -> 11
    235 -> 80
    236 -> 196
    237 -> 119
    238 -> 151
    239 -> 243
    240 -> 173
    241 -> 231
    242 -> 150
    243 -> 178
    244 -> 93
    245 -> 155
    246 -> 241
    247 -> 183
    248 -> 112
    249 -> 149
    250 -> 209
    251 -> 55
    252 -> 195
    253 -> 69
    254 -> 71
    else -> 156
  }
}
