/*
 * Coordinates a join request from one client that can arrive over several wires, so that one
 * confirmation is asked for and one wire, or every wire on a refusal, gets the answer. Each
 * requestConnection call records its wire, and only the first call hands stateFuture to the
 * gateway. Every caller gets a future derived from the shared pairFuture. When the gateway
 * completes stateFuture, a refusal is sent to all wires; other answers go to the preferred wire,
 * or after a two-second wait to the first registered wire. Ending the lifetime unregisters the
 * connector from the gateway.
 */
package com.jetbrains.rdserver.guests

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.W.M
import com.intellij.platform.split.connection.W.S
import com.intellij.platform.split.connection.W.Y
import com.intellij.platform.split.connection.W.p
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connect.ClientInfo
import com.jetbrains.rdserver.connect.ConnectionHost
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The only shown call to gateway.removeConnector is in the lifetime's termination handler, so an
 * instance stays registered until close is called or the chosen wire's subscription ends the
 * lifetime.
 */
internal class GuestConnector(
    val gateway: ConnectionHost,
    val clientInfo: ClientInfo,
    private val guest: Boolean
) {
    val clientName = clientInfo.name()
    val clientId = clientInfo.id()
    /**
     * Scopes the subscription on the chosen wire and drives cleanup. Terminating it a second time
     * has no further effect on the shown logic.
     */
    private val lifetime: LifetimeDefinition = LifetimeDefinition()
    /**
     * Completed by the gateway with its join decision. It is handed out only in
     * askForConfirmation, which runs after the first wire has been added, so wires is not empty by
     * the time handle can fall back to it.
     */
    private val stateFuture = CompletableFuture<JoinState>()
    /**
     * The single resolution shared by all callers. The first element is the chosen wire, or null
     * when the answer applies to every wire. The early return in handle means it is completed only
     * once.
     */
    private val pairFuture = CompletableFuture<Pair<S?, JoinState>>()
    /**
     * Kept in registration order because handle falls back to the first entry. It is read and
     * written only inside synchronized(wires).
     */
    private val wires = ArrayList<S>()
    /**
     * Flipped with compareAndSet so that only one requestConnection call asks the gateway for
     * confirmation.
     */
    private val started = AtomicBoolean(false)
    /**
     * Volatile so that the delayed handle call sees a wire set later by requestConnection on
     * another thread. It is assigned only while still null.
     */
    @Volatile
    private var preferredWire: S? = null

    init {
        stateFuture.thenAccept { state ->
            when (state) {
                // Refusals carry no wire, so no wire is singled out, and every caller's future
                // maps the state itself to a refusal result.
                JoinState.DECLINED,
                JoinState.GUEST_LIMIT_REACHED -> pairFuture.complete(null to state)
                // Without a preferred wire yet, wait a moment before falling back to the first one
                else -> when (preferredWire == null) {
                    // If a preferred wire registers within these two seconds, requestConnection
                    // resolves pairFuture itself. This delayed call then returns early, because
                    // pairFuture is already done.
                    true -> delayFuture(duration = Duration.ofSeconds(2)).thenAccept {
                        handle(state)
                    }
                    false -> handle(state)
                }
            }
        }

        // Runs once when the lifetime ends, whether through close or through the subscription
        // below.
        lifetime.onTermination {
            if (LOG.isDebugEnabled) {
                // toInt keeps only the low 32 bits of the literal. The same key is passed to both
                // decode calls of one message.
                val key = 71181366751460L.toInt()
                LOG.debug(decode(-873712620 - 33551, 873712620 + 24032, key) + clientName + decode(-873712620 - 33552, -873712620 - 38733, key), null)
            }
            gateway.removeConnector(this)
        }

        // Once a wire is chosen, its n() value is watched for as long as the lifetime lasts. If no
        // wire was chosen, as after a refusal, or n() is null, the lifetime ends at once.
        pairFuture.handle { pair, ex ->
            pair.first?.n()?.advise(lifetime = lifetime.lifetime) { u ->
                when (u) {
                    // These two values leave the connector alive. Any other value terminates the
                    // lifetime, which removes the connector from the gateway.
                    M.K,
                    p.K -> {
                    }
                    else -> lifetime.terminate()
                }
            } ?: lifetime.terminate()
        }
    }

    /**
     * Ends the lifetime, which runs the termination handler and so the removal from the gateway.
     */
    fun close() {
        lifetime.terminate()
    }

    /**
     * Resolves pairFuture with a chosen wire for a non-refusal state. It can be reached twice:
     * from the delayed callback and from requestConnection.
     */
    private fun handle(
        state: JoinState
    ) {
        // The first call wins, and any later call leaves the earlier choice in place.
        if (pairFuture.isDone) {
            return
        }

        // A preferred wire beats registration order. Without one, the earliest registered wire is
        // chosen.
        val wire = preferredWire ?: synchronized(wires) { wires.first() }

        if (LOG.isDebugEnabled) {
            val key = 66315279488315L.toInt()
            LOG.debug(decode(-984466770 + 23080, -984466770 + 40291, key) + wire.n() + decode(-984466770 + 23081, 984466770 - 38640, key) + clientName, null)
        }

        pairFuture.complete(wire to state)
    }

    /**
     * Returns false when either n() link in the chain is null.
     */
    private fun isPreferred(wire: S): Boolean {
        return wire.n()?.n()?.W() ?: false
    }

    /**
     * Registers a wire for this client and returns its individual answer. Several wires may call
     * this, and each gets a result from the one shared decision.
     */
    fun requestConnection(
        wire: S,
        clientInfo: ClientInfo
    ): CompletableFuture<Y> {
        val key = 33724908766096L.toInt()
        // Only the first preferred wire is remembered. Later preferred wires are treated like
        // ordinary ones and lose to it.
        if (isPreferred(wire) && preferredWire == null) {
            if (LOG.isDebugEnabled) {
                LOG.debug(decode(-825609930 + 37187, 825609930 - 35086, key) + wire.n() + decode(-825609930 + 37186, 825609930 - 41980, key), null)
            }
            preferredWire = wire
            // If the decision arrived while the fallback delay was still running, the connection
            // is resolved now instead of waiting for the delay. preferredWire is assigned first so
            // that handle picks it.
            if (stateFuture.isDone) {
                if (LOG.isDebugEnabled) {
                    LOG.debug(decode(-825609930 + 37185, 825609930 - 48718, key) + stateFuture.get(), null)
                }
                handle(stateFuture.get())
            }
        }
        // The wire is added before askForConfirmation, so the list is non-empty before the gateway
        // can complete stateFuture.
        synchronized(wires) {
            wires.add(wire)
        }
        if (LOG.isDebugEnabled) {
            LOG.debug(decode(-825609930 + 37183, 825609930 - 26591, key) + wire.n() + decode(-825609930 + 37182, 825609930 - 36400, key) + clientName, null)
        }
        // The call takes effect only for the first wire. Later wires just wait on the same
        // decision.
        askForConfirmation(clientInfo, wire)

        // Example: wire A registers without being preferred, and the gateway answers ALLOWED,
        // which starts the delay. Wire B then registers as preferred, so pairFuture becomes (B,
        // ALLOWED). A's future yields Y.DECLINED and B's yields Y.ACCEPTED.
        return pairFuture.handle { pair, ex ->
            val answerKey = 84691040131843L.toInt()
            if (LOG.isDebugEnabled) {
                LOG.debug(decode(1420012380 - 36959, -1420012380 + 25383, answerKey) + wire.n() + decode(1420012380 - 36958, -1420012380 + 26077, answerKey) + pair.first?.n() + decode(1420012380 - 36957, 1420012380 - 37387, answerKey) + pair.second, null)
            }

            // No wire chosen means the answer applies to every wire
            val isOurs = pair.first === wire || pair.first == null
            if (LOG.isDebugEnabled) {
                LOG.debug(decode(1420012380 - 36964, -1420012380 + 36767, answerKey) + isOurs, null)
            }

            // A wire that was not chosen is declined whatever the state is.
            when (!isOurs) {
                true -> Y.DECLINED
                // The when covers every JoinState constant, so each state maps to exactly one
                // result.
                false -> when (pair.second) {
                    JoinState.DECLINED -> Y.USER_DECLINED
                    JoinState.GUEST_LIMIT_REACHED -> Y.GUEST_LIMIT_REACHED
                    JoinState.ALLOWED -> Y.ACCEPTED
                    JoinState.REQUIRE_PASSWORD -> Y.PASSWORD_REQUIRED
                }
            }
        }
    }

    /**
     * Forwards this connector's stateFuture so that the gateway can complete it with the decision.
     */
    private fun askForConfirmation(clientInfo: ClientInfo, wire: S) {
        if (started.compareAndSet(false, true)) {
            gateway.askForConfirmationIfNeeded(clientName, clientInfo, wire, stateFuture)
        }
    }

    companion object {
        /**
         * Filled once when the class is initialised. The second unpack call starts at the slot
         * index returned by the first, so the two calls fill consecutive slots of the 22.
         */
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(22).also {
            val next = unpack("", 17, 8, it, 0)
            unpack("", 36, 81, it, next)
        }
        /**
         * A lazy cache with the same indices as encodedStrings. Each slot is filled on first use
         * by decode.
         */
        private val decodedStrings = arrayOfNulls<String>(22)
        private val LOG = Logger.getInstance(GuestConnector::class.java)

        // Splits a blob of length-prefixed chunks into masked strings, returns the next free slot
        private fun unpack(blob: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
            // index is the next slot to write, position is the read offset in blob, and length is
            // the size of the current chunk.
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                val chars = blob.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // The mask cycles through seven values by a character's position within its
                    // chunk. For example, the character at index 8 uses the entry for 8 % 7 = 1,
                    // combined with the seed.
                    val mask = when (i % 7) {
                        0 -> 54
                        1 -> 20
                        2 -> 6
                        3 -> 121
                        4 -> 101
                        5 -> 31
                        else -> 105
                    }
                    chars[i] = (chars[i].code xor (seed xor mask)).toChar()
                }
                into[index++] = String(chars).intern()
                position += length
                if (position >= blob.length) {
                    return index
                }
                // After each chunk, one character holds the length of the next chunk. The loop
                // ends when position reaches the end of the blob, and the next free slot is
                // returned.
                length = blob[position].code
                position++
            }
        }

        // Unmasks a packed string on first use and caches it
        private fun decode(selector: Int, mix: Int, key: Int): String {
            // Only the low 16 bits are kept, and the result must be below 22, or the array access
            // throws.
            val index = (selector xor key xor 0xffffc1ef.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The starting shift is looked up from the low byte of the string's first
                // character, taken before any unmasking.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 142
                    1 -> 61
                    2 -> 235
                    3 -> 253
                    4 -> 73
                    5 -> 230
                    6 -> 150
                    7 -> 118
                    8 -> 145
                    9 -> 132
                    10 -> 114
                    11 -> 247
                    12 -> 158
                    13 -> 130
                    14 -> 126
                    15 -> 237
                    16 -> 227
                    17 -> 3
                    18 -> 58
                    19 -> 12
                    20 -> 241
                    21 -> 234
                    22 -> 133
                    23 -> 54
                    24 -> 183
                    25 -> 1
                    26 -> 6
                    27 -> 153
                    28 -> 176
                    29 -> 16
                    30 -> 192
                    31 -> 102
                    32 -> 79
                    33 -> 35
                    34 -> 251
                    35 -> 76
                    36 -> 223
                    37 -> 228
                    38 -> 138
                    39 -> 121
                    40 -> 166
                    41 -> 30
                    42 -> 47
                    43 -> 148
                    44 -> 248
                    45 -> 125
                    46 -> 28
                    47 -> 71
                    48 -> 220
                    49 -> 115
                    50 -> 22
                    51 -> 240
                    52 -> 106
                    53 -> 70
                    54 -> 164
                    55 -> 242
                    56 -> 23
                    57 -> 50
                    58 -> 94
                    59 -> 105
                    60 -> 157
                    61 -> 110
                    62 -> 194
                    63 -> 151
                    64 -> 147
                    65 -> 214
                    66 -> 42
                    67 -> 60
                    68 -> 43
                    69 -> 203
                    70 -> 168
                    71 -> 100
                    72 -> 254
                    73 -> 128
                    74 -> 231
                    75 -> 45
                    76 -> 173
                    77 -> 103
                    78 -> 119
                    79 -> 111
                    80 -> 92
                    81 -> 91
                    82 -> 10
                    83 -> 83
                    84 -> 213
                    85 -> 63
                    86 -> 245
                    87 -> 2
                    88 -> 7
                    89 -> 68
                    90 -> 104
                    91 -> 149
                    92 -> 97
                    93 -> 13
                    94 -> 86
                    95 -> 154
                    96 -> 244
                    97 -> 5
                    98 -> 59
                    99 -> 181
                    100 -> 11
                    101 -> 67
                    102 -> 191
                    103 -> 37
                    104 -> 219
                    105 -> 222
                    106 -> 134
                    107 -> 72
                    108 -> 75
                    109 -> 141
                    110 -> 4
                    111 -> 64
                    112 -> 226
                    113 -> 107
                    114 -> 225
                    115 -> 25
                    116 -> 146
                    117 -> 113
                    118 -> 57
                    119 -> 136
                    120 -> 178
                    121 -> 137
                    122 -> 33
                    123 -> 175
                    124 -> 224
                    125 -> 24
                    126 -> 171
                    127 -> 9
                    128 -> 99
                    129 -> 123
                    130 -> 127
                    131 -> 143
                    132 -> 90
                    133 -> 49
                    134 -> 206
                    135 -> 27
                    136 -> 218
                    137 -> 112
                    138 -> 116
                    139 -> 212
                    140 -> 124
                    141 -> 36
                    142 -> 93
                    143 -> 8
                    144 -> 69
                    145 -> 232
                    146 -> 15
                    147 -> 152
                    148 -> 200
                    149 -> 135
                    150 -> 243
                    151 -> 170
                    152 -> 172
                    153 -> 250
                    154 -> 62
                    155 -> 207
                    156 -> 0
                    157 -> 190
                    158 -> 40
                    159 -> 96
                    160 -> 204
                    161 -> 26
                    162 -> 131
                    163 -> 246
                    164 -> 65
                    165 -> 139
                    166 -> 87
                    167 -> 34
                    168 -> 209
                    169 -> 48
                    170 -> 122
                    171 -> 196
                    172 -> 32
                    173 -> 184
                    174 -> 53
                    175 -> 66
                    176 -> 31
                    177 -> 120
                    178 -> 210
                    179 -> 249
                    180 -> 182
                    181 -> 44
                    182 -> 46
                    183 -> 109
                    184 -> 95
                    185 -> 197
                    186 -> 188
                    187 -> 89
                    188 -> 201
                    189 -> 140
                    190 -> 52
                    191 -> 202
                    192 -> 179
                    193 -> 161
                    194 -> 208
                    195 -> 238
                    196 -> 167
                    197 -> 186
                    198 -> 255
                    199 -> 77
                    200 -> 19
                    201 -> 160
                    202 -> 56
                    203 -> 229
                    204 -> 21
                    205 -> 221
                    206 -> 14
                    207 -> 108
                    208 -> 51
                    209 -> 199
                    210 -> 159
                    211 -> 205
                    212 -> 185
                    213 -> 88
                    214 -> 236
                    215 -> 233
                    216 -> 82
                    217 -> 216
                    218 -> 29
                    219 -> 211
                    220 -> 169
                    221 -> 20
                    222 -> 156
                    223 -> 198
                    224 -> 55
                    225 -> 74
                    226 -> 17
                    227 -> 101
                    228 -> 85
                    229 -> 163
                    230 -> 117
                    231 -> 80
                    232 -> 129
                    233 -> 162
                    234 -> 239
                    235 -> 165
                    236 -> 187
                    237 -> 174
                    238 -> 78
                    239 -> 81
                    240 -> 41
                    241 -> 84
                    242 -> 252
                    243 -> 98
                    244 -> 195
                    245 -> 18
                    246 -> 215
                    247 -> 38
                    248 -> 217
                    249 -> 189
                    250 -> 39
                    251 -> 144
                    252 -> 155
                    253 -> 193
                    254 -> 180
                    else -> 177
                }
                // Two 8-bit starting keys are derived from mix xor key, each reduced by shift and
                // wrapped into 0..255.
                val mixed = mix xor key
                // Example: a low byte of 16 with a shift of 48 gives -32, which becomes 224 after
                // adding 256.
                var even = (mixed and 0xff) - shift
                if (even < 0) {
                    even += 256
                }
                // The second byte (bits 8 to 15) seeds the key for odd positions.
                var odd = ((mixed and 0xffff) ushr 8) - shift
                if (odd < 0) {
                    odd += 256
                }
                // Even and odd positions use separate running keys. After each use, a key is
                // rotated right by 3 within 8 bits and xored with the character just produced. For
                // example, a key of 1 rotates to 32 before that xor.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        even = ((even ushr 3 or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = ((odd ushr 3 or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and cached, so each index is unmasked at most once and repeated calls
                // reuse the string.
                decodedStrings[index] = String(chars).intern()
            }
            // The slot is non-null here, because the branch above fills it when it is empty.
            return decodedStrings[index]!!
        }
    }
}
