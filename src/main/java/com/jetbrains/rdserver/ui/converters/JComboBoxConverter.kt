/*
 * Turns a Swing JComboBox into a remote UI control: an editable box becomes a BeEditorComboBox
 * built around its converted editor component, and any other box becomes a BeComboBox. Each item
 * is drawn through the box's own cell renderer, and the drawn component is converted with
 * toBeModel. When the user picks an item on the remote side, the Swing selectedIndex is set
 * between the beforeModelChange and afterModelChange callbacks. The companion object holds string
 * tables that are filled once at class load and decoded per slot the first time a slot is asked
 * for.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

import java.awt.Component

import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {
    override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // isEditable is read only once, here, so switching it later does not switch the kind of
        // control.
        val control = if (!component.isEditable) {
            getNonEditable(component, lifetime, trackOptions)
        } else {
            getEditable(component, lifetime, trackOptions)
        }
        control.enabled.set(component.isEnabled)

        ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, control, lifetime)
        // The callback maps the watched property's value to a validation state: one decoded string
        // means error, another means warning, and null means passed. Any other value leaves the
        // current validation result as it is.
        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(
            component,
            decodeString(-1126371393, 1126371833, 1126372465),
            trackOptions,
            lifetime
        ) { newValue ->
            when (newValue) {
                decodeString(1853818646, -1853830636, -1853817636) -> control.validationResult.set(ValidationResult(ValidationStates.validationError))
                decodeString(1853818649, 1853826267, -1853817636) -> control.validationResult.set(ValidationResult(ValidationStates.validationWarning))
                null -> control.validationResult.set(ValidationResult(ValidationStates.validationPassed))
            }
        }

        // getClientProperty returns Any?, so null and non-Boolean values count as false.
        if (component.getClientProperty(decodeString(-1126371400, 1126395034, 1126372465)) == true) {
            return control.withBorder(BeEmptyBorder())
        }

        return control
    }

    private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {
        val items = convertEditableItems(component, trackOptions, lifetime)
        // The editor component becomes the editable control's text part, with the same
        // trackOptions and lifetime.
        val editorModel = toBeModel(component.editor.editorComponent, trackOptions, lifetime)

        return BeEditorComboBox(editorModel).apply {
            values.addAll(items)
            validationStyle.set(ValidationStyle.Border)

            // This runs on every remote selection change for the whole lifetime. Unlike the
            // non-editable path, it does not check modelChangeTrack first.
            selectedIndex.change.advise(lifetime) {
                trackOptions.beforeModelChange?.invoke()
                component.selectedIndex = it
                trackOptions.afterModelChange?.invoke()
            }
        }
    }

    private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
        val items = convertNonEditableItems(component, trackOptions, lifetime)
        // Fallback order: the item at the Swing selection, then the first item when nothing is
        // selected (index -1 gives null), then, for an empty model, the renderer's drawing of a
        // null value at index 0.
        val selected = items.getOrNull(component.selectedIndex)
            ?: items.firstOrNull()
            ?: toBeModel(
                component.renderer.getListCellRendererComponent(JList<T>(), null, 0, false, false),
                trackOptions,
                lifetime
            )

        val combobox = combobox(lifetime,
            items,
            selected,
            "",
            {
                // The callback matches the chosen control to its position with items.indexOf,
                // which compares by equality against the list built at conversion time.
                if (trackOptions.modelChangeTrack) {
                    trackOptions.beforeModelChange?.invoke()

                    // The provider may return a different component. Only a JComboBox is used as
                    // the target; otherwise the converted component is updated.
                    val container = trackOptions.modelChangeComponentProvider?.invoke() as Component?
                    val target = container as? JComboBox<*> ?: component
                    target.selectedIndex = items.indexOf(it)

                    trackOptions.afterModelChange?.invoke()
                }
            },
            { it })

        // The listener treats every kind of model event the same way and rebuilds the whole item
        // list rather than patching the changed interval.
        if (trackOptions.componentChangeTrack) {
            // Rebuilds the combo box items whenever the Swing model changes
            val dataListener = object : ListDataListener {
                override fun contentsChanged(e: ListDataEvent) = updateItems()
                override fun intervalAdded(e: ListDataEvent) = updateItems()
                override fun intervalRemoved(e: ListDataEvent) = updateItems()

                private fun updateItems() {
                    // Events can arrive after the lifetime ends, and this check stops them from
                    // touching a control that is gone.
                    lifetime.executeIfAlive {
                        combobox.values.clear()
                        combobox.values.addAll(convertNonEditableItems(component, trackOptions, lifetime))
                    }
                }
            }
            // The listener is added now and removed when the lifetime terminates, so it never
            // outlives the control.
            lifetime.bracketIfAlive(
                { component.model.addListDataListener(dataListener) },
                { component.model.removeListDataListener(dataListener) })
        }

        return combobox
    }

    /**
     * Walks model indices 0 until size, passing each element and its index to converter. An empty
     * model gives an empty list.
     */
    private fun <R> convertItems(component: JComboBox<T>, converter: (T, Int) -> R): List<R> {
        val itemCount = component.model.size
        return (0 until itemCount).map {
            converter(component.model.getElementAt(it), it)
        }
    }

    private fun convertEditableItems(
        component: JComboBox<T>,
        trackOptions: TrackOptions,
        lifetime: Lifetime
    ): List<BeControl> {
        // Each item is rendered with a throwaway JList, unselected and without focus. The !!
        // throws if the renderer returns null, and each item control gets a new TrackOptions for
        // the same session.
        return convertItems(component) { item, index ->
            val itemComponent = component.renderer.getListCellRendererComponent(JList<T>(), item, index, false, false)!!
            toBeModel(itemComponent, TrackOptions(trackOptions.session, false), lifetime)
        }
    }

    private fun convertNonEditableItems(
        component: JComboBox<T>,
        trackOptions: TrackOptions,
        lifetime: Lifetime
    ): List<BeControl> {
        // Same rendering as the editable path: unselected, no focus, a new TrackOptions per item,
        // and !! throws on a null renderer component.
        return convertItems(component) { item, index ->
            val itemComponent = component.renderer.getListCellRendererComponent(JList<T>(), item, index, false, false)!!
            toBeModel(itemComponent, TrackOptions(trackOptions.session, false), lifetime)
        }
    }

    // Strings are kept encoded and decoded lazily on first use
    private companion object {
        /**
         * These seven masks are cycled by character position within a chunk. For example,
         * character 8 uses mask index 1.
         */
        private val CHUNK_MASKS = intArrayOf(107, 7, 34, 60, 5, 48, 15)

        /**
         * There are 256 entries, indexed by the low byte of a string's first encoded character, to
         * give the seed for decodeString.
         */
        private val SEED_TABLE = intArrayOf(
            215, 165, 86, 116, 138, 246, 182, 24, 107, 44, 45, 93, 3, 120, 240, 238,
            144, 191, 133, 233, 114, 121, 39, 169, 243, 140, 77, 53, 79, 159, 33, 252,
            42, 188, 92, 202, 209, 40, 47, 126, 176, 232, 244, 196, 16, 143, 109, 189,
            104, 112, 212, 175, 62, 204, 178, 162, 100, 64, 28, 163, 148, 102, 129, 52,
            11, 55, 139, 1, 124, 69, 22, 190, 10, 131, 6, 194, 38, 4, 26, 34,
            115, 172, 239, 220, 205, 251, 134, 223, 156, 108, 63, 177, 96, 149, 35, 101,
            160, 241, 195, 54, 158, 17, 32, 21, 51, 166, 164, 242, 82, 7, 98, 132,
            183, 192, 87, 150, 181, 5, 154, 227, 31, 217, 46, 99, 59, 67, 37, 73,
            18, 117, 250, 2, 113, 155, 48, 103, 187, 211, 136, 105, 216, 203, 137, 153,
            179, 9, 228, 207, 23, 146, 147, 245, 157, 74, 222, 15, 142, 210, 19, 247,
            0, 229, 225, 174, 254, 58, 170, 80, 78, 193, 135, 152, 70, 230, 213, 61,
            255, 14, 68, 125, 219, 75, 13, 249, 218, 186, 201, 199, 76, 214, 208, 110,
            85, 106, 151, 94, 90, 49, 168, 27, 122, 185, 20, 161, 123, 29, 127, 41,
            253, 12, 95, 119, 25, 141, 236, 118, 224, 83, 71, 56, 200, 184, 231, 130,
            72, 97, 237, 111, 89, 128, 234, 197, 50, 198, 30, 8, 36, 81, 88, 91,
            248, 167, 60, 206, 235, 57, 145, 66, 65, 221, 173, 180, 43, 226, 84, 171
        )

        /**
         * Both arrays have 11 slots. A slot number from decodeString must fall in this range.
         */
        private val encodedStrings = arrayOfNulls<String>(11)
        private val decodedStrings = arrayOfNulls<String>(11)

        /**
         * The second call starts filling at the slot index returned by the first, so together they
         * fill consecutive slots.
         */
        init {
            val next = unpackStrings("", 9, 127, 0)
            unpackStrings("", 2, 112, next)
        }

        // Splits length-prefixed chunks and removes the first XOR layer
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
            // With nothing to unpack, the slot counter is returned unchanged.
            if (packed.isEmpty()) return start
            var count = start
            var position = 0
            var length = firstLength
            while (true) {
                val chars = packed.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // Each character is XORed with the chunk key combined with the position's
                    // mask.
                    chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
                }
                encodedStrings[count++] = String(chars).intern()
                position += length
                // Reaching the end of the packed text ends the loop and returns the next free
                // slot.
                if (position >= packed.length) return count
                // The character right after a chunk gives the next chunk's length by its code. A
                // character with code 5, for example, means a 5-character chunk follows.
                length = packed[position].code
                position++
            }
        }

        private fun decodeString(selector: Int, key: Int, salt: Int): String {
            // Only the low 16 bits are kept as the slot index.
            val slot = (selector xor salt xor 0xfffffbcd.toInt()) and 0xffff
            // A slot already decoded returns its cached result without redoing the work.
            decodedStrings[slot]?.let { return it }
            // If the slot has no encoded string, an empty string is returned and nothing is
            // cached.
            val chars = (encodedStrings[slot] ?: return "").toCharArray()
            val seed = SEED_TABLE[chars[0].code and 0xff]
            val mixed = key xor salt
            // The result wraps into 0..255. For example, a low byte of 10 with seed 200 gives
            // -190, which becomes 66.
            var evenKey = (mixed and 0xff) - seed
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - seed
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate keys. After each character, its key is rotated
            // right by 3 within a byte and XORed with the newly decoded character. For example, a
            // key of 1 becomes 32 before the XOR.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // The decoded string is cached so that later calls for this slot return at once.
            decodedStrings[slot] = decoded
            return decoded
        }
    }
}
