/*
 * Keeps the server-side list of forwarded ports and is the only place that adds ports to it or
 * removes them, with every change running on the event dispatch thread. A direct port is built,
 * checked against the current list, logged and appended. A reverse port goes through the same
 * checks, then waits for the controller session to confirm before it is appended. Removal marks a
 * port invalid before dropping it, and the query methods return filtered copies. The companion
 * object builds a table of masked message texts once and decodes entries on demand for the log and
 * error messages.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.getApplication
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.getPortForwardingModel
import com.jetbrains.rd.framework.startSuspending
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

/**
 * Subclasses supply the public entry points and call the protected create methods. The enabled
 * flag must be switched on before any port can be created.
 */
internal abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {
    /**
     * Starts false, and while it stays false every create call fails in
     * assertPortForwardingEnabled with an IllegalArgumentException. Because it is a reactive
     * Property, listeners can react when it flips.
     */
    val portForwardingEnabled: Property<Boolean> = Property(false)

    /**
     * Only createDirectPort, createReversePort and removePort change this list. Everything else
     * reads it through forwardedPorts or through copies, so subscribers of the viewable list see
     * exactly those adds and removes.
     */
    private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()
    /**
     * A read-only view of the same list, not a copy, used by the filters and validators.
     */
    internal val forwardedPorts: IViewableList<ForwardedPortImpl>
        get() = mutableForwardedPortsList

    /**
     * Adapts the result-based createDirectPort to the exception style. It returns the port on
     * success, throws PortAlreadyForwardedException carrying the clashing port for a duplicate,
     * and throws IllegalStateException for the remaining results.
     */
    @Deprecated("Please use tryCreatePort() method instead.")
    protected fun createPort(
        portNumber: Int,
        labels: Set<String>,
        configuration: PortConfiguration,
        presentation: PortPresentation
    ): ForwardedPort {
        val result = createDirectPort(
            portNumber,
            configuration,
            presentation,
            labels
        )

        // The Success branch returns from the method, so the value of this when is always an
        // exception to throw.
        val exception = when (result) {
            is PortForwardingResult.Success -> return result.port
            is PortForwardingResult.PortAlreadyForwarded -> {
                // A per-client reversed port clashes with ports on the frontend side, and every
                // other kind clashes on the backend side, so the lookup side has to match the
                // configuration.
                val existingPorts = when (isPerClientReversedForwardedPort(configuration)) {
                    true -> ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, portNumber)
                    false -> ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
                }

                // single() throws unless the filter finds exactly one port with this number.
                PortAlreadyForwardedException(result.message, existingPorts.single())
            }
            else -> IllegalStateException((result as PortForwardingResult.Error).message)
        }
        throw exception
    }

    /**
     * Order matters here: thread check, enabled check, build, validate, log, then add. Any failure
     * before the add leaves the list untouched.
     */
    protected fun createDirectPort(
        portNumber: Int,
        configuration: PortConfiguration,
        presentation: PortPresentation,
        labels: Set<String> = setOf()
    ): PortForwardingResult {
        // The Long literal is cut to its low 32 bits, and the resulting key is passed to every
        // decryptString call in this method.
        val stringKey = 43148196060352L.toInt()
        ThreadingAssertions.assertEventDispatchThread()

        assertPortForwardingEnabled()

        val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
        // The validator gets a snapshot of the current ports plus the candidate. Any non-null
        // result it returns is passed straight back to the caller, and the port is not added.
        ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)?.let {
            return it
        }

        // Only the simple class name goes into the log, to tell configuration kinds apart.
        val portType = port.configuration.javaClass.simpleName
        // getMoniker throws for configurations other than URL exposure or TCP forwarding. Because
        // that happens before the add, an unsupported kind never enters the list.
        val portMoniker = getMoniker(configuration)
        logger.info(
            decryptString(954611625, 954621118, stringKey) + portNumber +
                decryptString(954611622, 954616210, stringKey) + portType +
                decryptString(954611623, -954618756, stringKey) + portMoniker +
                decryptString(954611620, 954624306, stringKey) + labels
        )
        // The port becomes visible to list subscribers only after validation and the creation log
        // line.
        mutableForwardedPortsList.add(port)
        logger.info(decryptString(954611621, -954622632, stringKey) + portNumber)
        return PortForwardingResult.Success(port)
    }

    /**
     * Same steps as createDirectPort, with one suspending step: the remote user must approve the
     * reverse forwarding before the port is added.
     */
    @Suppress("unused")
    protected suspend fun createReversePort(
        portNumber: Int,
        configuration: PortConfiguration,
        presentation: PortPresentation,
        labels: Set<String> = setOf()
    ): PortForwardingResult {
        val stringKey = 74697771601308L.toInt()
        ThreadingAssertions.assertEventDispatchThread()

        assertPortForwardingEnabled()

        // The port object is built before the confirmation so that validation can reject
        // duplicates without asking anyone.
        val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
        ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)?.let {
            return it
        }

        // Suspends until the controller session answers. If there is no session or model, this
        // throws instead of returning false.
        val isForwardingConfirmed = isForwardingConfirmed(portNumber)

        // A refusal is reported as a result that carries the port number rather than as an
        // exception, and the list stays unchanged.
        if (!isForwardingConfirmed) {
            return PortForwardingResult.DeclinedByUsers(portNumber)
        }

        // Reached only after validation passed and the confirmation came back true.
        mutableForwardedPortsList.add(port)
        logger.info(decryptString(-299604225, 299606607, stringKey) + portNumber)
        return PortForwardingResult.Success(port)
    }

    /**
     * Reads the current value of the reactive flag, the same check the create paths make before
     * building a port.
     */
    override fun isPortForwardingEnabled(): Boolean {
        return portForwardingEnabled.value
    }

    @RequiresEdt
    override fun removePort(port: ForwardedPort): Boolean {
        val stringKey = 14041880259653L.toInt()
        logger.info(decryptString(1632159546, 1632156839, stringKey) + port.targetPortNumber)

        // Membership decides whether the port is ours, and only then is it cast to the
        // implementation type and invalidated.
        if (mutableForwardedPortsList.contains(port)) {
            (port as ForwardedPortImpl).setValid(false)
            return mutableForwardedPortsList.remove(port)
        }

        // The lambda form builds the message only when debug logging is on.
        logger.debug {
            decryptString(1632159545, -1632159289, stringKey) + port.targetPortNumber +
                decryptString(1632159544, -1632159266, stringKey)
        }
        return false
    }

    @RequiresEdt
    override fun getPorts(label: String): List<ForwardedPort> {
        // Returns a new list of the ports whose label set contains the given label. An unknown
        // label gives an empty list.
        return mutableForwardedPortsList.filter { label in it.labels }
    }

    @RequiresEdt
    override fun getPorts(): List<ForwardedPort> {
        // Returns a copy, so callers can keep or iterate the result while the list changes.
        return mutableForwardedPortsList.toList()
    }

    @RequiresEdt
    @Deprecated(
        "Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].",
    )
    override fun getPorts(hostPortNumber: Int): List<ForwardedPort> {
        // Only ports of the DIRECT type with this target number are returned. Reverse ports with
        // the same number are left out.
        return ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(forwardedPorts, PortDirectionType.DIRECT, hostPortNumber)
    }

    private fun assertPortForwardingEnabled() {
        val stringKey = 131894759641520L.toInt()
        // require throws IllegalArgumentException, and its message is decoded only when the check
        // fails.
        require(isPortForwardingEnabled()) { decryptString(608959179, 608950455, stringKey) }
    }

    private fun getMoniker(configuration: PortConfiguration): String {
        val stringKey = 23086636621369L.toInt()
        // URL exposures are identified by their exposed URL, and TCP forwarding by its type name.
        // Any other configuration stops creation with an IllegalStateException.
        return when (configuration) {
            is PortConfiguration.UrlExposure -> configuration.exposedUrl
            is PortConfiguration.TcpForwarding -> configuration.type.toString()
            else -> error(decryptString(1187411265, 1187388341, stringKey) + configuration::class.java)
        }
    }

    /**
     * Checks a port against the valid range and against existing ports, with rules chosen by the
     * configuration kind and by whether the caller works per client. Every failure throws.
     */
    private fun checkPort(
        port: ForwardedPort,
        isPerClient: Boolean
    ) {
        val stringKey = 5902640227946L.toInt()
        val validPortsRange = PortForwardingConfiguration.validPortsRange
        val from = validPortsRange.first
        val to = validPortsRange.last
        // Both ends of the configured valid range count as valid.
        val inRange = port.targetPortNumber in from..to
        if (!inRange) {
            error(
                decryptString(1355156755, -1355158249, stringKey) + port.targetPortNumber +
                    decryptString(1355156764, -1355184263, stringKey)
            )
        }

        val configuration = port.configuration
        when {
            // A global port checked outside the per-client path only needs to be free on the
            // backend side.
            configuration.isGlobalForwardedPort && !isPerClient -> {
                assertPortNotForwarded(port.targetPortNumber)
            }
            // Per-client forwarding also requires the preferred port number to be in range, before
            // the duplicate check on the target number.
            configuration is PerClientTcpForwardingConfigurationImpl && isPerClient -> {
                assertPortNumber(configuration.attributes.preferredPortNumber)

                assertPortNotForwarded(port.targetPortNumber)
            }
            // The reversed per-client kind follows the same two steps, range of the preferred
            // number first and then duplicates.
            configuration is PerClientTcpReversedForwardingConfigurationImpl && isPerClient -> {
                assertPortNumber(configuration.attributes.preferredPortNumber)

                assertPortNotForwarded(port.targetPortNumber)
            }
            else -> {
                // Any other combination is accepted only for an exposed port. Anything else fails
                // with IllegalStateException, and the message names the configuration class.
                check(configuration.isExposedPort) {
                    decryptString(1355156765, 1355167642, stringKey) + configuration.javaClass.name
                }
            }
        }
    }

    /**
     * Uses check, so a number out of range gives IllegalStateException rather than the
     * IllegalArgumentException that the enabled check raises.
     */
    private fun assertPortNumber(portNumber: Int) {
        val stringKey = 38846944731242L.toInt()
        val validPortsRange = PortForwardingConfiguration.validPortsRange
        val from = validPortsRange.first
        val to = validPortsRange.last
        val isInRange = portNumber in from..to
        check(isInRange) { decryptString(-1034466530, 1034460999, stringKey) + portNumber }
    }

    /**
     * Same range test as assertPortNumber, but the failure message includes both the range and the
     * rejected number.
     */
    private fun assertPortNumberInRange(portNumber: Int) {
        val stringKey = 6519298387332L.toInt()
        val validPortsRange = PortForwardingConfiguration.validPortsRange
        val from = validPortsRange.first
        val to = validPortsRange.last
        check(portNumber in from..to) {
            decryptString(-461977871, 461991791, stringKey) + PortForwardingConfiguration.validPortsRange +
                decryptString(-461977866, -461978583, stringKey) + portNumber
        }
    }

    /**
     * Looks only at backend-side ports with this number and throws for the first match, so the
     * exception always carries a concrete existing port.
     */
    private fun assertPortNotForwarded(portNumber: Int) {
        val stringKey = 134339432562566L.toInt()
        val existingPorts = ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
        if (existingPorts.isNotEmpty()) {
            val portNumberAlreadyForwarded = decryptString(1445467381, -1445481304, stringKey) + portNumber +
                decryptString(1445467382, 1445467662, stringKey)
            throw PortAlreadyForwardedException(portNumberAlreadyForwarded, existingPorts.first())
        }
    }

    /**
     * Follows controller session, then forwarding model, then the confirmation call with the port
     * number, and awaits the Boolean reply. A null at any step ends in error(), which throws
     * IllegalStateException.
     */
    private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
        val stringKey = 120819174753225L.toInt()
        val isForwardingConfirmed = getControllerSessionOrNull(getApplication())
            ?.let { session -> getPortForwardingModel(session.getProtocol()) }
            ?.askReverseForwardingConfirmation
            ?.startSuspending(portNumber)
            ?: error(decryptString(1744726200, 1744729276, stringKey) + portNumber)

        // Both outcomes are logged, so a refusal can be traced as well as an approval.
        logger.info(
            decryptString(1744726151, -1744700715, stringKey) + portNumber +
                decryptString(1744726150, 1744726908, stringKey) + isForwardingConfirmed
        )
        return isForwardingConfirmed
    }

    companion object {
        // Encoded string table and the lazily filled cache of decoded entries
        private val encryptedStrings: Array<String?>
        /**
         * Has the same 36 slots as the source table and starts all null. Slot k is filled the
         * first time decryptString resolves to k, and later calls reuse that text.
         */
        private val decryptedStrings: Array<String?>
        /**
         * Created last in init, after both tables. The instance methods use it for every info and
         * debug line.
         */
        private val logger: Logger

        init {
            // The table has room for 36 entries, and count is the next free slot.
            val strings = arrayOfNulls<String>(36)
            var count = 0
            // Two packed blobs of length-prefixed chunks, each chunk masked with its blob's key
            var blob = ""
            // A zero length skips the decoding step, so only the length bookkeeping runs for that
            // blob.
            var blobLength = blob.length
            // The length of the first chunk is fixed here. Every later chunk length is read from
            // the blob itself.
            var chunkLength = 6
            // Starts at -1 so that the increment at the top of the loop lands on index 0 for the
            // first chunk.
            var position = -1
            var blobKey = 115
            var firstBlob = true
            // Each pass decodes one chunk. The loop runs over the first blob and then the second,
            // and breaks after the second.
            while (true) {
                // Skips the length character that came before the current chunk; on the first pass
                // it moves from -1 to 0.
                position++
                if (blobLength > 0) {
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // The mask cycles with a period of 7. For example, character 9 gives 9 % 7 =
                    // 2, so mask 23 is combined with the blob key.
                    val mask = when (index % 7) {
                        0 -> 31
                        1 -> 89
                        2 -> 23
                        3 -> 59
                        4 -> 101
                        5 -> 47
                        else -> 115
                    }
                    // Each character is XORed with the blob key XOR the positional mask, so the
                    // same mask position gives a different value in each blob.
                    chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Interning makes equal decoded texts share one String instance.
                strings[count++] = String(chars).intern()
                }
                // Moves to the character just after the chunk, which holds the next chunk's
                // length.
                position += chunkLength
                if (position < blobLength) {
                    // The length is that character's code. The continue then goes back to the
                    // increment, which steps past this length character.
                    chunkLength = blob[position].code
                    continue
                }
                // The second blob has no successor, so the table is complete.
                if (!firstBlob) {
                    break
                }
                // Resets position, first chunk length and key for the second blob. The entries
                // continue at the current count.
                blob = ""
                blobLength = blob.length
                chunkLength = 47
                position = -1
                blobKey = 26
                firstBlob = false
            }
            // Only assigned after both blobs are processed, so the vals are written exactly once.
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(36)
            logger = Logger.getInstance(PortForwardingManagerImpl::class.java)
        }

        // Decodes a table entry on first use; the arguments select the entry and seed the rolling keys
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // The slot is the index mixed with the caller's key and a fixed constant, trimmed to
            // 16 bits. A caller therefore needs the matching key for its index pair.
            val slot = (index xor key xor 0x2b6e) and 0xffff
            // A slot outside the table, or one never filled, returns an empty string rather than
            // throwing.
            encryptedStrings.getOrNull(slot) ?: return ""
            // Decoding happens once per slot, and later calls return the cached text.
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the first character picks a substitution value from a fixed
                // 256-entry mapping. That first character is then decoded like all the others.
                val tableKey = when (chars[0].code and 0xff) {
                    0 -> 167
                    1 -> 156
                    2 -> 53
                    3 -> 219
                    4 -> 188
                    5 -> 35
                    6 -> 216
                    7 -> 133
                    8 -> 120
                    9 -> 221
                    10 -> 85
                    11 -> 189
                    12 -> 42
                    13 -> 154
                    14 -> 109
                    15 -> 184
                    16 -> 122
                    17 -> 11
                    18 -> 32
                    19 -> 173
                    20 -> 223
                    21 -> 179
                    22 -> 51
                    23 -> 116
                    24 -> 163
                    25 -> 208
                    26 -> 145
                    27 -> 37
                    28 -> 205
                    29 -> 201
                    30 -> 121
                    31 -> 125
                    32 -> 151
                    33 -> 146
                    34 -> 10
                    35 -> 45
                    36 -> 79
                    37 -> 19
                    38 -> 72
                    39 -> 220
                    40 -> 249
                    41 -> 237
                    42 -> 75
                    43 -> 27
                    44 -> 192
                    45 -> 187
                    46 -> 229
                    47 -> 191
                    48 -> 186
                    49 -> 164
                    50 -> 6
                    51 -> 255
                    52 -> 48
                    53 -> 162
                    54 -> 25
                    55 -> 235
                    56 -> 17
                    57 -> 77
                    58 -> 118
                    59 -> 83
                    60 -> 30
                    61 -> 217
                    62 -> 5
                    63 -> 190
                    64 -> 98
                    65 -> 211
                    66 -> 93
                    67 -> 74
                    68 -> 33
                    69 -> 16
                    70 -> 206
                    71 -> 210
                    72 -> 104
                    73 -> 224
                    74 -> 178
                    75 -> 97
                    76 -> 169
                    77 -> 248
                    78 -> 225
                    79 -> 56
                    80 -> 127
                    81 -> 91
                    82 -> 153
                    83 -> 58
                    84 -> 161
                    85 -> 252
                    86 -> 166
                    87 -> 185
                    88 -> 3
                    89 -> 198
                    90 -> 135
                    91 -> 176
                    92 -> 64
                    93 -> 129
                    94 -> 94
                    95 -> 202
                    96 -> 138
                    97 -> 174
                    98 -> 47
                    99 -> 241
                    100 -> 18
                    101 -> 240
                    102 -> 247
                    103 -> 14
                    104 -> 24
                    105 -> 131
                    106 -> 150
                    107 -> 114
                    108 -> 157
                    109 -> 144
                    110 -> 46
                    111 -> 209
                    112 -> 175
                    113 -> 81
                    114 -> 43
                    115 -> 73
                    116 -> 66
                    117 -> 105
                    118 -> 26
                    119 -> 9
                    120 -> 143
                    121 -> 13
                    122 -> 148
                    123 -> 155
                    124 -> 117
                    125 -> 100
                    126 -> 242
                    127 -> 86
                    128 -> 112
                    129 -> 102
                    130 -> 130
                    131 -> 49
                    132 -> 111
                    133 -> 2
                    134 -> 29
                    135 -> 230
                    136 -> 21
                    137 -> 204
                    138 -> 80
                    139 -> 36
                    140 -> 182
                    141 -> 251
                    142 -> 123
                    143 -> 87
                    144 -> 34
                    145 -> 60
                    146 -> 218
                    147 -> 226
                    148 -> 67
                    149 -> 136
                    150 -> 213
                    151 -> 28
                    152 -> 203
                    153 -> 92
                    154 -> 171
                    155 -> 96
                    156 -> 20
                    157 -> 231
                    158 -> 227
                    159 -> 115
                    160 -> 23
                    161 -> 101
                    162 -> 55
                    163 -> 183
                    164 -> 65
                    165 -> 57
                    166 -> 62
                    167 -> 110
                    168 -> 236
                    169 -> 8
                    170 -> 232
                    171 -> 41
                    172 -> 159
                    173 -> 119
                    174 -> 124
                    175 -> 70
                    176 -> 128
                    177 -> 170
                    178 -> 108
                    179 -> 149
                    180 -> 194
                    181 -> 180
                    182 -> 103
                    183 -> 207
                    184 -> 200
                    185 -> 99
                    186 -> 44
                    187 -> 1
                    188 -> 233
                    189 -> 141
                    190 -> 84
                    191 -> 243
                    192 -> 238
                    193 -> 137
                    194 -> 89
                    195 -> 147
                    196 -> 106
                    197 -> 160
                    198 -> 228
                    199 -> 78
                    200 -> 197
                    201 -> 193
                    202 -> 12
                    203 -> 113
                    204 -> 50
                    205 -> 234
                    206 -> 196
                    207 -> 90
                    208 -> 107
                    209 -> 152
                    210 -> 15
                    211 -> 95
                    212 -> 165
                    213 -> 134
                    214 -> 132
                    215 -> 254
                    216 -> 139
                    217 -> 158
                    218 -> 246
                    219 -> 215
                    220 -> 126
                    221 -> 69
                    222 -> 71
                    223 -> 214
                    224 -> 244
                    225 -> 140
                    226 -> 54
                    227 -> 245
                    228 -> 7
                    229 -> 38
                    230 -> 39
                    231 -> 61
                    232 -> 250
                    233 -> 212
                    234 -> 52
                    235 -> 76
                    236 -> 68
                    237 -> 4
                    238 -> 172
                    239 -> 31
                    240 -> 63
                    241 -> 181
                    242 -> 177
                    243 -> 239
                    244 -> 142
                    245 -> 88
                    246 -> 0
                    247 -> 82
                    248 -> 195
                    249 -> 168
                    250 -> 22
                    251 -> 59
                    252 -> 222
                    253 -> 199
                    254 -> 40
                    else -> 253
                }
                // The seed and key together supply two starting bytes: the low byte for even
                // positions and the next byte for odd positions.
                val mixed = seed xor key
                // Subtraction wraps modulo 256. For example, a low byte of 10 with a table value
                // of 20 gives -10, and 256 is added to make 246.
                var evenKey = (mixed and 0xff) - tableKey
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Shifting right by 8 after keeping 16 bits isolates the second byte, which is
                // then reduced the same way.
                var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate rolling keys, so each key advances only on
                // every other character.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within a byte and XORed with the character
                        // just decoded. For example, a key of 1 rotates to 32, so each key depends
                        // on all earlier decoded characters of its parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stores the interned result so that later calls for this slot skip the decoding.
                decryptedStrings[slot] = String(chars).intern()
            }
            // Always non-null here, because the slot was either cached before or filled just
            // above.
            return decryptedStrings[slot]!!
        }
    }
}
