/*
 * Holds a table of up to three masked strings, unpacked once when the object initialises, and
 * turns one entry back into text per call to decodeString, caching the result by index. Unpacking
 * XORs each packed character with a seven-step repeating key. Decoding picks a seed byte from the
 * entry's first character through a 256-value substitution, mixes it with the caller's keys, then
 * runs two feedback chains over even and odd positions. Every call for the same index after the
 * first returns the cached, interned string.
 */
package com.jetbrains.rdserver.quickDoc

/** Unpacks the masked string table once and decodes its entries on demand, caching them by index. */
internal object BackendEditorMouseHoverPopupHostDecoder {

  /**
   * Unpacked entries, indexed by the value decodeString derives from its first and third
   * arguments.
   */
  private val encodedStrings: Array<String?>
  /**
   * Parallel to encodedStrings; a slot stays null until that index is first decoded.
   */
  private val decodedCache: Array<String?>

  init {
    val raw = ""
    val ins = arrayOfNulls<String>(3)
    var insCount = 0
    // The first packed entry has no length prefix, so its length is fixed at the code of '/', 47;
    // every later entry is preceded by one length character.
    var ptdSize = '/'.code
    // Starts at -1 because the loop increments first; for later entries the increment steps past
    // the length character read at the end of the previous pass.
    var ofs = -1
    while (raw.isNotEmpty()) {
      ofs++
      val dec = raw.substring(ofs, ofs + ptdSize).toCharArray()
      for (j in dec.indices) {
        // The mask repeats every seven characters, so position 8 uses the same mask as position 1.
        val mask = when (j % 7) {
          0 -> 86
          1 -> 6
          2 -> 6
          3 -> 83
          4 -> 119
          5 -> 31
          else -> 82
        }
        // Example: at j = 1 the mask is 6, so the character is XORed with 79 xor 6 = 73.
        dec[j] = (dec[j].code xor (79 xor mask)).toChar()
      }
      // The table has room for three entries; a fourth would throw an index-out-of-bounds
      // exception.
      ins[insCount++] = String(dec).intern()
      ofs += ptdSize
      // Stops when the offset runs past the end; otherwise the character there gives the next
      // entry's length.
      if (ofs >= raw.length) break
      ptdSize = raw[ofs].code // Length of the next packed string.
    }
    encodedStrings = ins
    // Same size as the table so an index valid for one is valid for the other.
    decodedCache = arrayOfNulls(ins.size)
  }

  /**
   * Gets its result by reducing indexKey xor mask to a 16-bit table index, decoding that entry
   * once, and caching it; cipherKey xor mask seeds the two decoding chains.
   */
  fun decodeString(indexKey: Int, cipherKey: Int, mask: Int): String {
    // Example: if indexKey xor mask is 0xFFFFFE10, XOR with 0xFFFFFE11 gives 1, and masking to 16
    // bits keeps index 1.
    val idx = (indexKey xor mask xor 0xFFFFFE11.toInt()) and 0xFFFF
    // An index past the table or an empty slot yields an empty string, and nothing is cached for
    // it.
    val encoded = encodedStrings.getOrNull(idx) ?: return ""
    if (decodedCache[idx] == null) {
      val dec = encoded.toCharArray()
      // Only the low byte of the first character chooses the seed, so every input falls into one
      // of the 256 branches; the entry must be non-empty or dec[0] throws.
      val key0 = when (dec[0].code and 0xFF) {
        0 -> 16
        1 -> 143
        2 -> 120
        3 -> 42
        4 -> 76
        5 -> 217
        6 -> 50
        7 -> 151
        8 -> 135
        9 -> 222
        10 -> 57
        11 -> 232
        12 -> 171
        13 -> 78
        14 -> 2
        15 -> 197
        16 -> 210
        17 -> 187
        18 -> 253
        19 -> 161
        20 -> 230
        21 -> 252
        22 -> 94
        23 -> 244
        24 -> 206
        25 -> 152
        26 -> 223
        27 -> 184
        28 -> 173
        29 -> 174
        30 -> 136
        31 -> 225
        32 -> 162
        33 -> 5
        34 -> 40
        35 -> 228
        36 -> 4
        37 -> 200
        38 -> 9
        39 -> 81
        40 -> 181
        41 -> 127
        42 -> 204
        43 -> 166
        44 -> 14
        45 -> 164
        46 -> 202
        47 -> 205
        48 -> 65
        49 -> 96
        50 -> 106
        51 -> 25
        52 -> 87
        53 -> 235
        54 -> 20
        55 -> 159
        56 -> 36
        57 -> 209
        58 -> 80
        59 -> 77
        60 -> 192
        61 -> 172
        62 -> 254
        63 -> 10
        64 -> 203
        65 -> 54
        66 -> 100
        67 -> 37
        68 -> 61
        69 -> 63
        70 -> 105
        71 -> 91
        72 -> 117
        73 -> 214
        74 -> 133
        75 -> 79
        76 -> 141
        77 -> 55
        78 -> 169
        79 -> 6
        80 -> 128
        81 -> 224
        82 -> 147
        83 -> 64
        84 -> 219
        85 -> 148
        86 -> 70
        87 -> 231
        88 -> 144
        89 -> 26
        90 -> 193
        91 -> 90
        92 -> 188
        93 -> 103
        94 -> 32
        95 -> 43
        96 -> 97
        97 -> 236
        98 -> 132
        99 -> 226
        100 -> 46
        101 -> 194
        102 -> 131
        103 -> 75
        104 -> 246
        105 -> 49
        106 -> 155
        107 -> 86
        108 -> 62
        109 -> 29
        110 -> 108
        111 -> 189
        112 -> 11
        113 -> 234
        114 -> 23
        115 -> 85
        116 -> 142
        117 -> 180
        118 -> 71
        119 -> 84
        120 -> 22
        121 -> 30
        122 -> 237
        123 -> 156
        124 -> 45
        125 -> 72
        126 -> 124
        127 -> 8
        128 -> 138
        129 -> 24
        130 -> 182
        131 -> 39
        132 -> 250
        133 -> 212
        134 -> 177
        135 -> 59
        136 -> 201
        137 -> 98
        138 -> 229
        139 -> 83
        140 -> 130
        141 -> 104
        142 -> 66
        143 -> 115
        144 -> 33
        145 -> 249
        146 -> 190
        147 -> 175
        148 -> 153
        149 -> 191
        150 -> 218
        151 -> 101
        152 -> 239
        153 -> 245
        154 -> 56
        155 -> 3
        156 -> 107
        157 -> 140
        158 -> 163
        159 -> 48
        160 -> 241
        161 -> 221
        162 -> 74
        163 -> 88
        164 -> 146
        165 -> 167
        166 -> 240
        167 -> 17
        168 -> 238
        169 -> 82
        170 -> 123
        171 -> 196
        172 -> 170
        173 -> 129
        174 -> 41
        175 -> 18
        176 -> 35
        177 -> 122
        178 -> 176
        179 -> 31
        180 -> 110
        181 -> 213
        182 -> 112
        183 -> 68
        184 -> 183
        185 -> 15
        186 -> 121
        187 -> 145
        188 -> 220
        189 -> 13
        190 -> 185
        191 -> 53
        192 -> 38
        193 -> 168
        194 -> 102
        195 -> 139
        196 -> 93
        197 -> 255
        198 -> 178
        199 -> 195
        200 -> 216
        201 -> 1
        202 -> 165
        203 -> 27
        204 -> 208
        205 -> 158
        206 -> 19
        207 -> 199
        208 -> 0
        209 -> 116
        210 -> 243
        211 -> 154
        212 -> 186
        213 -> 92
        214 -> 248
        215 -> 51
        216 -> 242
        217 -> 198
        218 -> 179
        219 -> 134
        220 -> 160
        221 -> 34
        222 -> 207
        223 -> 21
        224 -> 215
        225 -> 137
        226 -> 99
        227 -> 211
        228 -> 28
        229 -> 125
        230 -> 227
        231 -> 67
        232 -> 44
        233 -> 118
        234 -> 60
        235 -> 73
        236 -> 150
        237 -> 89
        238 -> 47
        239 -> 109
        240 -> 251
        241 -> 58
        242 -> 95
        243 -> 126
        244 -> 111
        245 -> 113
        246 -> 69
        247 -> 119
        248 -> 52
        249 -> 149
        250 -> 7
        251 -> 233
        252 -> 12
        253 -> 114
        254 -> 157
        else -> 247
      }
      val combined = cipherKey xor mask
      // Subtracts the seed from the low byte and wraps into 0..255; for example, low byte 16 with
      // seed 20 gives -4, then 252.
      var s1 = (combined and 0xFF) - key0
      if (s1 < 0) s1 += 256
      // Same as s1, but from bits 8 to 15 of the combined key.
      var s2 = ((combined and 0xFFFF) ushr 8) - key0
      if (s2 < 0) s2 += 256
      (dec.indices step 2).forEach { c ->
        dec[c] = (dec[c].code xor s1).toChar()
        // Rotates the 8-bit state right by three, then mixes in the character just decoded, so
        // each even position depends on every earlier even one; masking keeps the state within
        // 0..255.
        s1 = ((s1 ushr 3) or (s1 shl 5)) xor dec[c].code and 0xFF
      }
      (1 until dec.size step 2).forEach { c ->
        dec[c] = (dec[c].code xor s2).toChar()
        // The odd-position chain runs the same way, independently of s1.
        s2 = ((s2 ushr 3) or (s2 shl 5)) xor dec[c].code and 0xFF
      }
      decodedCache[idx] = String(dec).intern()
    }
    // Non-null here, because the branch above fills the slot whenever it was empty.
    return decodedCache[idx]!!
  }
}
