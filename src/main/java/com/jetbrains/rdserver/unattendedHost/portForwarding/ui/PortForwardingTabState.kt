/*
 * Holds the reactive state of a port-forwarding tab: three lists split by port kind (reverse,
 * direct, exposed), plus flags for selection, saving, remoteness, unsaved changes and input
 * errors. Additions and removals go to the list that matches each item's runtime subtype. Any
 * change to any of the three lists rebuilds allForwardedPorts from scratch in reverse, direct,
 * exposed order. removeForwardedPortAt reads indexes in that same combined order, and a companion
 * object turns integer triples into message text, caching each result.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

internal data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property(false),
  val selectedPort: Property<ForwardedPortUiData?> = Property(null),
  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val isRemote: Property<Boolean> = Property(false),
  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
  var hasNoInputErrors: Property<Boolean> = Property(true),
) {
  /**
   * This order (reverse, direct, exposed) is shared by removeForwardedPortAt's flat indexing and
   * by updateAllForwardedPortsList, so reordering one without the other makes indexes point at the
   * wrong items.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

  init {
    for (list in allListsForForwardedPorts) {
      // The subscriptions use the eternal lifetime, so they last as long as this object, and every
      // change to a list fires a full rebuild; addForwardedPorts with n items therefore rebuilds n
      // times.
      list.advise(Lifetime.eternal) { updateAllForwardedPortsList() }
    }
  }

  /**
   * Maps a flat index across the lists in turn by subtracting each skipped list's size. Example:
   * with sizes 2, 3 and 1, index 4 skips reverse (4-2=2), then 2<3 removes directForwardPorts[2].
   * An index at or past the combined size returns null.
   */
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
    var indexInList = index

    for (list in allListsForForwardedPorts) {
      if (indexInList < list.size) {
        return list.removeAt(indexInList)
      }

      indexInList -= list.size
    }

    return null
  }

  /**
   * An item whose subtype has no matching list throws from findTargetForwardedPortsList before any
   * list is touched.
   */
  fun addForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).add(portData)
  }

  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) = portsData.forEach { addForwardedPort(it) }

  fun removeForwardedPort(portData: ForwardedPortUiData) {
    // Routes by the same subtype rule as addForwardedPort, so an item is only looked for in the
    // list it would have been added to.
    findTargetForwardedPortsList(portData).remove(portData)
  }

  /**
   * Branches are tried in order, so an object matching several subtypes goes to the first matching
   * list. The exception message is decoded text followed by the subtype's simple class name.
   */
  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData) =
    when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else ->
        throw IllegalStateException(decodeString(1406235620, -1406206544, -1406228227) + portUiData::class.java.simpleName)
    }

  private fun updateAllForwardedPortsList() {
    // Clearing and then adding each emits its own events, so subscribers to allForwardedPorts
    // briefly see an empty list before it is refilled.
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }

  companion object {
    /**
     * Raw entries indexed by slot; decodedStrings has the same size and caches each decoded result
     * by slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Both blocks share the 34 slots; the second block starts writing at the index returned by
      // the first.
      val strings = arrayOfNulls<String>(34)
      // Two packed blocks of length-prefixed chunks, each masked with its own key.
      val count = unpackStrings("", 8, 92, strings, 0)
      unpackStrings("", 19, 90, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(34)
    }

    /**
     * Each chunk's characters are XORed with key xor a position mask that cycles every seven
     * characters. The first chunk has length firstLength; after each chunk, the next character
     * gives the next chunk's length and is skipped by offset++. The method returns the next free
     * slot, or start unchanged when packed is empty.
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      if (packed.isEmpty()) return start
      var index = start
      var chunkLength = firstLength
      var offset = -1
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 122; 1 -> 37; 2 -> 44; 3 -> 5; 4 -> 57; 5 -> 25
            else -> 25
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        out[index++] = String(chars).intern()
        offset += chunkLength
        if (offset >= packed.length) {
          return index
        }
        chunkLength = packed[offset].code
      }
    }

    // Decodes a table entry on first use and caches the result.
    private fun decodeString(selector: Int, keySeed: Int, salt: Int): String {
      // The slot is the low 16 bits of selector xor salt xor a constant; a slot past the table or
      // holding no entry yields an empty string.
      val slot = (selector xor salt xor 0xffffdb14.toInt()) and 0xffff
      encodedStrings.getOrNull(slot) ?: return ""
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first character selects a shift value from a 256-entry
        // table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 214; 1 -> 166; 2 -> 200; 3 -> 175; 4 -> 184; 5 -> 62; 6 -> 35; 7 -> 122
          8 -> 113; 9 -> 95; 10 -> 150; 11 -> 110; 12 -> 102; 13 -> 152; 14 -> 173; 15 -> 239
          16 -> 157; 17 -> 19; 18 -> 59; 19 -> 245; 20 -> 199; 21 -> 215; 22 -> 190; 23 -> 52
          24 -> 114; 25 -> 85; 26 -> 34; 27 -> 206; 28 -> 230; 29 -> 244; 30 -> 106; 31 -> 195
          32 -> 97; 33 -> 87; 34 -> 55; 35 -> 238; 36 -> 227; 37 -> 80; 38 -> 30; 39 -> 125
          40 -> 128; 41 -> 76; 42 -> 1; 43 -> 226; 44 -> 139; 45 -> 204; 46 -> 134; 47 -> 36
          48 -> 146; 49 -> 101; 50 -> 185; 51 -> 149; 52 -> 250; 53 -> 103; 54 -> 142; 55 -> 168
          56 -> 160; 57 -> 44; 58 -> 108; 59 -> 31; 60 -> 24; 61 -> 10; 62 -> 49; 63 -> 252
          64 -> 148; 65 -> 186; 66 -> 196; 67 -> 224; 68 -> 240; 69 -> 202; 70 -> 137; 71 -> 123
          72 -> 83; 73 -> 127; 74 -> 251; 75 -> 153; 76 -> 242; 77 -> 72; 78 -> 20; 79 -> 64
          80 -> 236; 81 -> 174; 82 -> 82; 83 -> 29; 84 -> 179; 85 -> 141; 86 -> 105; 87 -> 81
          88 -> 63; 89 -> 205; 90 -> 237; 91 -> 207; 92 -> 193; 93 -> 5; 94 -> 218; 95 -> 223
          96 -> 235; 97 -> 171; 98 -> 91; 99 -> 248; 100 -> 8; 101 -> 233; 102 -> 60; 103 -> 45
          104 -> 232; 105 -> 47; 106 -> 161; 107 -> 124; 108 -> 73; 109 -> 247; 110 -> 2; 111 -> 112
          112 -> 38; 113 -> 131; 114 -> 136; 115 -> 118; 116 -> 33; 117 -> 208; 118 -> 216; 119 -> 98
          120 -> 50; 121 -> 126; 122 -> 212; 123 -> 133; 124 -> 169; 125 -> 12; 126 -> 170; 127 -> 144
          128 -> 11; 129 -> 18; 130 -> 117; 131 -> 132; 132 -> 147; 133 -> 15; 134 -> 246; 135 -> 104
          136 -> 25; 137 -> 178; 138 -> 135; 139 -> 84; 140 -> 46; 141 -> 165; 142 -> 159; 143 -> 32
          144 -> 68; 145 -> 249; 146 -> 121; 147 -> 155; 148 -> 96; 149 -> 225; 150 -> 192; 151 -> 143
          152 -> 43; 153 -> 37; 154 -> 254; 155 -> 100; 156 -> 222; 157 -> 255; 158 -> 197; 159 -> 90
          160 -> 7; 161 -> 221; 162 -> 234; 163 -> 183; 164 -> 203; 165 -> 71; 166 -> 217; 167 -> 22
          168 -> 16; 169 -> 78; 170 -> 75; 171 -> 0; 172 -> 17; 173 -> 181; 174 -> 138; 175 -> 140
          176 -> 57; 177 -> 243; 178 -> 198; 179 -> 163; 180 -> 162; 181 -> 253; 182 -> 177; 183 -> 69
          184 -> 145; 185 -> 27; 186 -> 28; 187 -> 54; 188 -> 201; 189 -> 67; 190 -> 53; 191 -> 61
          192 -> 26; 193 -> 116; 194 -> 74; 195 -> 40; 196 -> 3; 197 -> 93; 198 -> 120; 199 -> 99
          200 -> 151; 201 -> 6; 202 -> 48; 203 -> 66; 204 -> 213; 205 -> 156; 206 -> 94; 207 -> 21
          208 -> 228; 209 -> 58; 210 -> 231; 211 -> 211; 212 -> 89; 213 -> 51; 214 -> 188; 215 -> 119
          216 -> 111; 217 -> 210; 218 -> 9; 219 -> 191; 220 -> 182; 221 -> 86; 222 -> 109; 223 -> 187
          224 -> 129; 225 -> 158; 226 -> 79; 227 -> 107; 228 -> 229; 229 -> 42; 230 -> 180; 231 -> 41
          232 -> 130; 233 -> 172; 234 -> 115; 235 -> 209; 236 -> 241; 237 -> 219; 238 -> 154; 239 -> 56
          240 -> 88; 241 -> 92; 242 -> 194; 243 -> 39; 244 -> 77; 245 -> 176; 246 -> 167; 247 -> 65
          248 -> 70; 249 -> 189; 250 -> 4; 251 -> 220; 252 -> 164; 253 -> 23; 254 -> 14
          else -> 13
        }
        // The low byte of keySeed xor salt seeds even positions and the next byte seeds odd ones;
        // each has shift subtracted and wraps into 0..255, for example 10 with shift 30 gives 236.
        val mixed = keySeed xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character, the key is rotated right by three bits within a byte and XORed
            // with the character just decoded, so each position depends on earlier ones of the
            // same parity and decoding must run front to back.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls for this slot return the stored string without
        // decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
