/*
 * Converts a new-item popup panel into a remote UI model. It walks the panel's Swing tree,
 * converts each component, flattens the resulting models and picks out the first text box and the
 * first tree grid. Depending on what it finds, it returns only the input, only the list, a
 * fallback label, or a vertical grid with the input above the list. Enter in the input and a
 * double-click on the list both call the panel's apply action with null, while Up and Down in the
 * input move the list selection with wrap-around. The companion's string tables, filled in its
 * init block, supply the fallback label's message key through decodeString.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

/**
 * Keeps no fields, so every convert call builds its models from scratch and binds their shortcuts
 * to the given lifetime.
 */
class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {

    override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // Only JComponent children are followed depth-first, and each converted model is expanded
        // with descendants() so nested text boxes and grids show up in the flat sequence.
        val children = TreeTraverse
            .descendantsDfs(component) { it.components.filterIsInstance<JComponent>().asSequence() }
            .map { it.toBeModel(trackOptions, lifetime).descendants() }
            .flatten()


        // Used when no text box exists, so the caller still gets a control, a label whose bundle
        // key comes from decodeString.
        fun fallbackControl(): BeControl {
            return label(SplitBackendBundle.message(decodeString(-657709260 + 8538, -657709260 + 7971, 34729763268633L.toInt())))
        }

        val input = children.filterIsInstance<BeTextBox>().firstOrNull()
        // Only the first text box found gets the inner-border validation style, and nothing
        // happens when none exists.
        input?.validationStyle?.set(ValidationStyle.InnerBorder)


        val list = children.filterIsInstance<BeTreeGrid>().firstOrNull()

        // Null when there is no text box; the early returns below rely on this to choose between
        // the input and the fallback label.
        val inputControl = input?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
            component.applyAction.consume(null)
        }

        // With no grid, the input alone is returned, or the fallback label when there is no input
        // either.
        if (list == null) return inputControl ?: fallbackControl()

        // A list with zero or one row under fakeRoot is hidden: a single-entry list yields only
        // the input, or the fallback label if there is none.
        if (list.fakeRoot.children.isEmpty()) return inputControl ?: fallbackControl()
        if (list.fakeRoot.children.size == 1) return inputControl ?: fallbackControl()

        // With two or more rows but no input, the bare list is returned, with no autoscroll, arrow
        // navigation or double-click apply.
        if (inputControl == null) return list

        // Keeps the selected line visible as Up and Down move the selection.
        list.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)

        // The lines are read once here; the handlers below index into this snapshot, so navigation
        // follows the lines that existed at conversion time.
        val models = list.descendantsOfType(BeTreeGridLine::class.java).toList()


        val upInputControl = inputControl.withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
            val index = models.indexOfFirst { it.isSelected().value }
            if (index < 0) return@withCustomShortcut

            models[index].isSelected().value = false
            if (index != 0) models[index - 1].isSelected().value = true
            else models.last().isSelected().value = true
        }

        upInputControl.withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
            val index = models.indexOfFirst { it.isSelected().value }
            if (index < 0) return@withCustomShortcut

            models[index].isSelected().value = false
            if (index != models.size - 1) models[index + 1].isSelected().value = true
            else models.first().isSelected().value = true
        }


        // Double-clicking a line applies just as Enter does in the input.
        val doubleClickList = list
            .withDoubleClick(lifetime) { component.applyAction.consume(null) }

        // The input row sits above the list row.
        return verticalGrid {
            row {
                inputControl
            }

            row {
                doubleClickList
            }
        }
    }

    companion object {
        // Strings are kept encoded and decoded on first use.
        private val encodedStrings = arrayOfNulls<String>(11)
        /**
         * Filled lazily, one index at a time, by decodeString; it has the same 11 slots as
         * encodedStrings, so every index used must fall below 11.
         */
        private val decodedStrings = arrayOfNulls<String>(11)

        init {
            // The second run starts at the slot the first returns, so both runs fill consecutive
            // slots of encodedStrings.
            val next = unpackStrings("", '\t', 117, 0)
            unpackStrings("", '\u0002', 46, next)
        }

        // Splits length-prefixed chunks out of the packed text and unmasks each one.
        private fun unpackStrings(packed: String, firstLength: Char, key: Int, start: Int): Int {
            // Empty input adds no slots and hands start back unchanged.
            if (packed.isEmpty()) return start
            var slot = start
            var length = firstLength.code
            var position = -1
            while (true) {
                // position starts at -1, so the first chunk begins at 0 with firstLength; after
                // each chunk, the char at position holds the next chunk's length and this
                // increment steps past it. With firstLength 3, chars 0 to 2 form the chunk, char 3
                // gives the next length and the next chunk starts at 4.
                position++
                val chars = packed.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // The mask repeats every 7 chars and is XORed with key before being applied.
                    val mask = when (i % 7) {
                        0 -> 85
                        1 -> 22
                        2 -> 91
                        3 -> 23
                        4 -> 65
                        5 -> 49
                        else -> 36
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                encodedStrings[slot++] = String(chars).intern()
                position += length
                if (position >= packed.length) return slot
                length = packed[position].code
            }
        }

        private fun decodeString(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of id XOR key XOR the constant are kept as the table index.
            val index = (id xor key xor 0xffffa093.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                // A missing encoded entry returns an empty string and caches nothing.
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                // The first char's low byte selects a shift, which is subtracted from the low and
                // second bytes of seed XOR key and wrapped into 0..255. For example, a low byte of
                // 10 with a shift of 16 gives -6, then 250.
                val shift = shiftFor(chars[0].code and 0xff)
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    // Even and odd positions use separate running keys.
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within a byte and XORed with the char just
                        // decoded, so each char depends on every earlier one of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Cached, so later calls with the same index skip decoding.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Maps every byte value to a shift. Entries 0 to 254 are listed, and because callers mask
         * with 0xff, the else branch covers only 255.
         */
        private fun shiftFor(value: Int): Int = when (value) {
            0 -> 141; 1 -> 16; 2 -> 24; 3 -> 113; 4 -> 135; 5 -> 237; 6 -> 219; 7 -> 182
            8 -> 104; 9 -> 17; 10 -> 242; 11 -> 157; 12 -> 14; 13 -> 139; 14 -> 181; 15 -> 224
            16 -> 136; 17 -> 70; 18 -> 112; 19 -> 248; 20 -> 57; 21 -> 37; 22 -> 39; 23 -> 193
            24 -> 130; 25 -> 231; 26 -> 33; 27 -> 243; 28 -> 215; 29 -> 82; 30 -> 23; 31 -> 246
            32 -> 205; 33 -> 174; 34 -> 92; 35 -> 84; 36 -> 163; 37 -> 97; 38 -> 148; 39 -> 1
            40 -> 51; 41 -> 211; 42 -> 207; 43 -> 108; 44 -> 152; 45 -> 89; 46 -> 106; 47 -> 233
            48 -> 64; 49 -> 115; 50 -> 199; 51 -> 76; 52 -> 13; 53 -> 68; 54 -> 154; 55 -> 22
            56 -> 184; 57 -> 162; 58 -> 98; 59 -> 197; 60 -> 109; 61 -> 203; 62 -> 138; 63 -> 151
            64 -> 208; 65 -> 21; 66 -> 124; 67 -> 4; 68 -> 166; 69 -> 227; 70 -> 44; 71 -> 210
            72 -> 178; 73 -> 49; 74 -> 2; 75 -> 77; 76 -> 254; 77 -> 150; 78 -> 125; 79 -> 107
            80 -> 228; 81 -> 188; 82 -> 202; 83 -> 190; 84 -> 28; 85 -> 145; 86 -> 74; 87 -> 72
            88 -> 45; 89 -> 133; 90 -> 114; 91 -> 196; 92 -> 8; 93 -> 218; 94 -> 134; 95 -> 201
            96 -> 172; 97 -> 100; 98 -> 118; 99 -> 25; 100 -> 187; 101 -> 95; 102 -> 253; 103 -> 120
            104 -> 169; 105 -> 29; 106 -> 229; 107 -> 61; 108 -> 54; 109 -> 102; 110 -> 132; 111 -> 117
            112 -> 220; 113 -> 194; 114 -> 69; 115 -> 245; 116 -> 217; 117 -> 26; 118 -> 31; 119 -> 91
            120 -> 143; 121 -> 73; 122 -> 52; 123 -> 238; 124 -> 161; 125 -> 123; 126 -> 11; 127 -> 12
            128 -> 164; 129 -> 234; 130 -> 47; 131 -> 67; 132 -> 226; 133 -> 249; 134 -> 221; 135 -> 41
            136 -> 10; 137 -> 34; 138 -> 105; 139 -> 79; 140 -> 119; 141 -> 206; 142 -> 156; 143 -> 142
            144 -> 155; 145 -> 62; 146 -> 101; 147 -> 93; 148 -> 55; 149 -> 149; 150 -> 230; 151 -> 198
            152 -> 239; 153 -> 58; 154 -> 185; 155 -> 80; 156 -> 111; 157 -> 144; 158 -> 46; 159 -> 180
            160 -> 255; 161 -> 30; 162 -> 177; 163 -> 88; 164 -> 71; 165 -> 59; 166 -> 85; 167 -> 147
            168 -> 5; 169 -> 127; 170 -> 179; 171 -> 20; 172 -> 60; 173 -> 236; 174 -> 36; 175 -> 53
            176 -> 99; 177 -> 159; 178 -> 66; 179 -> 204; 180 -> 153; 181 -> 158; 182 -> 170; 183 -> 214
            184 -> 247; 185 -> 121; 186 -> 56; 187 -> 32; 188 -> 15; 189 -> 137; 190 -> 75; 191 -> 0
            192 -> 122; 193 -> 103; 194 -> 168; 195 -> 110; 196 -> 18; 197 -> 213; 198 -> 171; 199 -> 165
            200 -> 235; 201 -> 19; 202 -> 146; 203 -> 209; 204 -> 65; 205 -> 81; 206 -> 195; 207 -> 90
            208 -> 48; 209 -> 241; 210 -> 252; 211 -> 27; 212 -> 183; 213 -> 173; 214 -> 86; 215 -> 216
            216 -> 175; 217 -> 223; 218 -> 78; 219 -> 140; 220 -> 116; 221 -> 200; 222 -> 189; 223 -> 131
            224 -> 192; 225 -> 244; 226 -> 63; 227 -> 212; 228 -> 191; 229 -> 42; 230 -> 128; 231 -> 250
            232 -> 96; 233 -> 126; 234 -> 251; 235 -> 3; 236 -> 7; 237 -> 6; 238 -> 43; 239 -> 186
            240 -> 50; 241 -> 176; 242 -> 160; 243 -> 232; 244 -> 94; 245 -> 35; 246 -> 87; 247 -> 129
            248 -> 240; 249 -> 167; 250 -> 83; 251 -> 222; 252 -> 225; 253 -> 9; 254 -> 38
            else -> 40
        }
    }
}
