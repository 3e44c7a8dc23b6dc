/*
 * Decides how a backend tool window is shown to a client session by returning a
 * ToolWindowExtractorMode for a tool window id. getBackendToolWindowMode tries sources in a fixed
 * order: a registry override parsed by getForcedMode, a plugin extractor, a ToolWindowExtractorEP
 * entry, the factory type, and finally getDefaultMode, whose answer depends on whether the
 * application session is the controller and on registry flags. Every id and registry key these
 * methods compare against comes from decryptString. It decodes entries of the table built in the
 * object's init block and caches them in decodedStrings. The init block runs on first access to
 * the object, so the table is filled before any decryptString call.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {
    /**
     * Both arrays have 25 slots addressed by the same slot number. encodedStrings is filled once
     * in init. decodedStrings starts all null and gets each slot on its first decryptString
     * lookup.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
        // Builds the encoded string table; the first block is XOR-ed with 45, the second with 36.
        val strings = arrayOfNulls<String>(25)
        // count is the next free slot in strings. position points at the length character in front
        // of each chunk, so it starts at -1 and is incremented before a chunk is read. The first
        // chunk's length is fixed at 7, and later lengths are read from data.
        var count = 0
        var data = ""
        var chunkLength = 7
        var position = -1
        var key = 45
        while (true) {
            position++
            val chars = data.substring(position, position + chunkLength).toCharArray()
            var j = 0
            do {
                // The mask cycles with period 7 over the index inside the chunk, and each char is
                // XORed with key xor mask. Equal characters at different positions are therefore
                // transformed differently.
                val mask = when (j % 7) {
                    0 -> 67
                    1 -> 3
                    2 -> 111
                    3 -> 73
                    4 -> 126
                    5 -> 35
                    else -> 24
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
                j++
            } while (j < chars.size)
            // Interning lets equal decoded strings share one instance.
            strings[count++] = String(chars).intern()
            position += chunkLength
            // While data remains, the character at position gives the next chunk's length, and the
            // loop's position++ steps past it before the substring is taken.
            if (position < data.length) {
                chunkLength = data[position].code
                continue
            }
            // After the first block is used up, the loop restarts on the second block with key 36
            // and a first chunk length of '1'.code, which is 49. After the second block it stops,
            // so both blocks together must yield at most 25 strings.
            if (key == 45) {
                data = ""
                chunkLength = '1'.code
                position = -1
                key = 36
                continue
            }
            break
        }
        encodedStrings = strings
        decodedStrings = arrayOfNulls(25)
    }

    /**
     * Returns a SplitBackendBundle message whose key depends on the platform: CLion and AppCode
     * use one key, and every other platform uses the other.
     */
    fun getSupportedToolWindowsList(): String {
        // toInt keeps only the low 32 bits of the Long. decryptString derives the slot from index
        // xor seed, so each method's seed must be used together with its own index values.
        val seed = 24897297903132L.toInt()
        if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
            return SplitBackendBundle.message(decryptString(-627563160 + 54476, -627563160 + 38042, seed))
        }
        return SplitBackendBundle.message(decryptString(-627563160 + 54483, 627563160 - 55176, seed));
    }

    /**
     * Returns true only when id equals one of two decoded ids. Any other id, including an empty
     * one, gives false.
     */
    fun isSafeToolWindow(id: String): Boolean {
        val seed = 60157718388000L.toInt()
        return decryptString(-1888587630 + 55420, 1888587630 - 42728, seed) == id ||
            decryptString(-1888587630 + 55417, -1888587630 + 44260, seed) == id
    }

    /**
     * The precedence is: a null id, then the registry override, then a plugin extractor, then the
     * extension point, then the ViewModelToolWindowFactory check, then the defaults. The first
     * source that yields a mode wins, so an override in the registry beats even a plugin's
     * extractor.
     */
    fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
        val mode: ToolWindowExtractorMode? = run {
            if (id == null) return@run ToolWindowExtractorMode.DISABLE
            val forcedMode = getForcedMode(id)
            if (forcedMode != null) return@run forcedMode
            // if an extractor is provided by a plugin, use mode from this extractor
            val extractor = findViewModelExtractor(id, session)
            if (extractor != null) return@run extractor.mode
            // otherwise use the mode registered for this tool window in the extension point
            val extractorEP = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
            if (extractorEP != null) return@run extractorEP.mode
            // view-model based tool windows are extracted per client
            if (findToolWindowFactory(id) is ViewModelToolWindowFactory) return@run ToolWindowExtractorMode.PER_CLIENT
            // revise decision for each tool window type
            getDefaultMode(id, session)
        }
        // Only when the project session is the controller is a mode flagged isUnsupported replaced
        // by DISABLE. Other sessions receive the chosen mode unchanged. The !! throws if the
        // chosen source produced null.
        if (session.isController && mode!!.isUnsupported) {
            return ToolWindowExtractorMode.DISABLE
        }
        return mode!!
    }

    /**
     * The first six comparisons map fixed ids to a mode for every session. The remaining ids are
     * split on whether the application session, not the project session, is the controller.
     */
    private fun getDefaultMode(toolWindowId: String, session: ClientProjectSession): ToolWindowExtractorMode {
        val seed = 8889816686734L.toInt()
        if (decryptString(-765579870 - 30962, 765579870 + 27267, seed) == toolWindowId) return ToolWindowExtractorMode.MIRROR
        if (decryptString(-765579870 - 30959, 765579870 + 36637, seed) == toolWindowId) return ToolWindowExtractorMode.MIRROR
        if (decryptString(-765579870 - 30960, -765579870 - 24312, seed) == toolWindowId) return ToolWindowExtractorMode.MIRROR
        if (decryptString(-765579870 - 30957, 765579870 + 19260, seed) == toolWindowId) return ToolWindowExtractorMode.MIRROR
        if (decryptString(-765579870 - 30958, 765579870 + 40716, seed) == toolWindowId) return ToolWindowExtractorMode.FALLBACK
        if (decryptString(-765579870 - 30955, -765579870 - 38007, seed) == toolWindowId) return ToolWindowExtractorMode.DISABLE

        val appSession = session.appSession
        return when {
            appSession.isController -> {
                // The first matching branch wins. Branches that pair an id with a registry or
                // debugger condition fall through to later branches when that condition fails.
                // Under a controller, any id that matches no branch gets PROJECTOR_STEALING.
                when {
                    decryptString(-765579870 - 30956, -765579870 - 41850, seed) == toolWindowId -> {
                        // The registry flag chooses between PROJECTOR_INSTANCING and PER_CLIENT
                        // for this id. Registry.is reads the current value on each call, so
                        // changing the flag affects later lookups.
                        if (Registry.`is`(decryptString(-765579870 - 30953, 765579870 + 20691, seed))) {
                            ToolWindowExtractorMode.PROJECTOR_INSTANCING
                        } else {
                            ToolWindowExtractorMode.PER_CLIENT
                        }
                    }
                    decryptString(-765579870 - 30954, 765579870 + 17638, seed) == toolWindowId && !Registry.`is`(decryptString(-765579870 - 30951, -765579870 - 15040, seed)) -> ToolWindowExtractorMode.MIRROR
                    // When BackendDebuggerHost.useLuxDebugger(appSession) returns true, this
                    // branch is skipped and the id continues to the later branches.
                    decryptString(-765579870 - 30952, -765579870 - 34020, seed) == toolWindowId && !BackendDebuggerHost.useLuxDebugger(appSession) -> ToolWindowExtractorMode.FALLBACK
                    decryptString(-765579870 - 30949, 765579870 + 24949, seed) == toolWindowId -> {
                        if (Registry.`is`(decryptString(-765579870 - 30950, 765579870 + 41208, seed))) {
                            ToolWindowExtractorMode.PROJECTOR_INSTANCING
                        } else {
                            ToolWindowExtractorMode.FALLBACK
                        }
                    }
                    else -> ToolWindowExtractorMode.PROJECTOR_STEALING
                }
            }
            // Without a controller, this id maps to MIRROR only while its registry flag is on.
            // Otherwise it continues through the later comparisons, and any id matching none of
            // them gets UNSUPPORTED.
            decryptString(-765579870 - 30947, -765579870 - 21540, seed) == toolWindowId && Registry.`is`(decryptString(-765579870 - 30948, -765579870 - 40025, seed)) -> ToolWindowExtractorMode.MIRROR
            decryptString(-765579870 - 30977, 765579870 + 38754, seed) == toolWindowId -> ToolWindowExtractorMode.MIRROR
            decryptString(-765579870 - 30978, 765579870 + 17098, seed) == toolWindowId -> ToolWindowExtractorMode.PER_CLIENT
            decryptString(-765579870 - 30975, -765579870 - 40611, seed) == toolWindowId -> ToolWindowExtractorMode.PER_CLIENT
            else -> ToolWindowExtractorMode.UNSUPPORTED
        }
    }

    /**
     * Reads a registry string of entries separated by ';', each shaped id=MODE. For example, with
     * the value "A=MIRROR; B = DISABLE", asking for "B" returns DISABLE, and asking for "C"
     * returns null.
     */
    private fun getForcedMode(toolWindowId: String): ToolWindowExtractorMode? {
        val forcedMode = Registry.stringValue(decryptString(-1869844620 - 11891, 1869844620 + 14625, 127683212891435L.toInt()))
        // An empty registry value means there is no override, and the caller moves on to the
        // extractor lookups.
        if (forcedMode.isEmpty()) return null

        for (pair in forcedMode.split(';')) {
            // limit = 2 splits only at the first '=', so any further '=' characters stay in the
            // value and make valueOf fail.
            val split = pair.split('=', limit = 2)
            // Entries without any '=' are skipped silently.
            if (split.size != 2) continue
            // Id and value are trimmed, so spaces around ';' and '=' are allowed. The id
            // comparison itself is exact and case-sensitive.
            val id = split[0].trim()
            val value = split[1].trim()
            if (toolWindowId != id) continue
            try {
                // valueOf needs the exact enum constant name. The first matching entry that parses
                // wins, so duplicates after it are ignored.
                return ToolWindowExtractorMode.valueOf(value)
            } catch (e: IllegalArgumentException) {
                // An unknown mode name is logged, and the scan continues, so a later valid entry
                // for the same id can still apply.
                Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
            }
        }
        return null
    }

    // Decodes an entry of the encoded string table and caches the result.
    private fun decryptString(index: Int, key: Int, seed: Int): String {
        // The mask keeps the slot within 0..65535, but the table has only 25 entries. Every index
        // and seed pair a caller passes must therefore land in 0..24.
        val slot = (index xor seed xor 0x143f) and 0xffff
        // Each slot is decoded only once. Later calls return the cached string, whatever key they
        // pass.
        if (decodedStrings[slot] == null) {
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the first encoded character selects a subtraction offset from this
            // 256-entry table. Byte 255 falls to the else branch.
            val offset = when (chars[0].code and 0xff) {
                0 -> 50
                1 -> 31
                2 -> 154
                3 -> 103
                4 -> 249
                5 -> 189
                6 -> 75
                7 -> 79
                8 -> 153
                9 -> 244
                10 -> 132
                11 -> 149
                12 -> 19
                13 -> 134
                14 -> 59
                15 -> 91
                16 -> 186
                17 -> 101
                18 -> 72
                19 -> 14
                20 -> 167
                21 -> 109
                22 -> 216
                23 -> 77
                24 -> 209
                25 -> 182
                26 -> 242
                27 -> 28
                28 -> 129
                29 -> 168
                30 -> 159
                31 -> 4
                32 -> 45
                33 -> 195
                34 -> 185
                35 -> 166
                36 -> 151
                37 -> 97
                38 -> 150
                39 -> 248
                40 -> 254
                41 -> 29
                42 -> 22
                43 -> 240
                44 -> 39
                45 -> 84
                46 -> 11
                47 -> 96
                48 -> 83
                49 -> 180
                50 -> 238
                51 -> 112
                52 -> 58
                53 -> 179
                54 -> 236
                55 -> 89
                56 -> 23
                57 -> 119
                58 -> 41
                59 -> 208
                60 -> 253
                61 -> 110
                62 -> 207
                63 -> 24
                64 -> 7
                65 -> 232
                66 -> 64
                67 -> 225
                68 -> 107
                69 -> 108
                70 -> 40
                71 -> 200
                72 -> 82
                73 -> 190
                74 -> 104
                75 -> 135
                76 -> 221
                77 -> 171
                78 -> 124
                79 -> 88
                80 -> 251
                81 -> 157
                82 -> 1
                83 -> 54
                84 -> 113
                85 -> 102
                86 -> 138
                87 -> 196
                88 -> 13
                89 -> 35
                90 -> 130
                91 -> 128
                92 -> 17
                93 -> 61
                94 -> 243
                95 -> 32
                96 -> 73
                97 -> 231
                98 -> 63
                99 -> 127
                100 -> 155
                101 -> 55
                102 -> 48
                103 -> 177
                104 -> 158
                105 -> 36
                106 -> 173
                107 -> 199
                108 -> 78
                109 -> 215
                110 -> 213
                111 -> 120
                112 -> 16
                113 -> 172
                114 -> 131
                115 -> 219
                116 -> 70
                117 -> 92
                118 -> 15
                119 -> 123
                120 -> 133
                121 -> 122
                122 -> 181
                123 -> 146
                124 -> 228
                125 -> 44
                126 -> 38
                127 -> 80
                128 -> 0
                129 -> 115
                130 -> 160
                131 -> 52
                132 -> 191
                133 -> 76
                134 -> 60
                135 -> 234
                136 -> 26
                137 -> 9
                138 -> 62
                139 -> 148
                140 -> 21
                141 -> 162
                142 -> 117
                143 -> 30
                144 -> 25
                145 -> 3
                146 -> 56
                147 -> 37
                148 -> 98
                149 -> 204
                150 -> 94
                151 -> 211
                152 -> 202
                153 -> 53
                154 -> 247
                155 -> 6
                156 -> 125
                157 -> 147
                158 -> 57
                159 -> 197
                160 -> 106
                161 -> 176
                162 -> 5
                163 -> 141
                164 -> 12
                165 -> 169
                166 -> 184
                167 -> 205
                168 -> 8
                169 -> 152
                170 -> 255
                171 -> 203
                172 -> 65
                173 -> 143
                174 -> 194
                175 -> 201
                176 -> 86
                177 -> 250
                178 -> 233
                179 -> 111
                180 -> 100
                181 -> 10
                182 -> 230
                183 -> 47
                184 -> 42
                185 -> 99
                186 -> 156
                187 -> 90
                188 -> 252
                189 -> 126
                190 -> 246
                191 -> 170
                192 -> 81
                193 -> 69
                194 -> 165
                195 -> 71
                196 -> 223
                197 -> 114
                198 -> 206
                199 -> 220
                200 -> 224
                201 -> 237
                202 -> 217
                203 -> 85
                204 -> 245
                205 -> 2
                206 -> 18
                207 -> 139
                208 -> 74
                209 -> 142
                210 -> 49
                211 -> 20
                212 -> 214
                213 -> 33
                214 -> 105
                215 -> 235
                216 -> 212
                217 -> 145
                218 -> 93
                219 -> 116
                220 -> 34
                221 -> 121
                222 -> 51
                223 -> 187
                224 -> 67
                225 -> 193
                226 -> 218
                227 -> 229
                228 -> 226
                229 -> 118
                230 -> 174
                231 -> 241
                232 -> 68
                233 -> 192
                234 -> 46
                235 -> 140
                236 -> 188
                237 -> 183
                238 -> 43
                239 -> 239
                240 -> 210
                241 -> 66
                242 -> 222
                243 -> 87
                244 -> 163
                245 -> 198
                246 -> 178
                247 -> 95
                248 -> 164
                249 -> 227
                250 -> 27
                251 -> 136
                252 -> 137
                253 -> 144
                254 -> 161
                else -> 175
            }
            // evenKey comes from the low byte of key xor seed, and oddKey from its second byte.
            // Each has offset subtracted, with 256 added back when the result is negative. For
            // example, a low byte of 10 with offset 50 gives 10 - 50 + 256 = 216.
            val mixed = key xor seed
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Characters at even and odd positions use separate running keys. After each character
            // is decoded, its key is rotated right by 3 within 8 bits and XORed with the decoded
            // character. Each output therefore depends on every earlier character of the same
            // parity, so a string can only be decoded whole and from the start.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The decoded string is interned and cached in the same slot, so repeated comparisons
            // of the same id need no further work.
            decodedStrings[slot] = String(chars).intern()
        }
        return decodedStrings[slot]!!
    }
}
