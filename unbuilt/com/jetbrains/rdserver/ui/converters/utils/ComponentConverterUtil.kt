/*
 * Helpers that turn Swing component state into backend UI model controls: they copy visibility,
 * enabled, focus and tooltip, map insets and borders to margins or titled borders, carry explicit
 * size constraints into some contexts, and set label or rich text with mnemonic handling. Other
 * helpers dispatch a synthetic left click and decide whether a component sits in a modal-like
 * window. A few string constants are held in encoded form and restored on first use by
 * decodeString, which caches them in decodedStrings. The guard flag changes which conversion
 * contexts receive size constraints.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.BeConversionContext

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

import org.jetbrains.annotations.Nls

object ComponentConverterUtil {
    /**
     * Flag read through isGuardDisabled by shouldConvertSizeConstraints; while false, only POPUP
     * contexts get size constraints.
     */
    private var guardEnabled: kotlin.Boolean = false

    /**
     * Size of both the encoded table and the decoded cache, so every index that decodeString
     * computes must fall below it.
     */
    private const val encodedStringsCount = 20

    // Encrypted string table, decoded chunk by chunk at class initialization
    private val encodedStrings = arrayOfNulls<String>(encodedStringsCount).apply {
        var i = 0
        var data = ""
        var length = "".length
        var chunkLength = 6
        var key = 7
        var lastPart = false

        setGuardEnabled(true)

        var position = -1

        while (true) {
            position += 1
            val chars = data.substring(position, position + chunkLength).toCharArray()

            var charIndex = 0
            do {
                val xorIndex = when (charIndex % 7) {
                    0 -> 1
                    1 -> 44
                    2 -> 64
                    3 -> 55
                    4 -> 71
                    5 -> 13
                    else -> 122
                }

                val charCode = chars[charIndex].code
                chars[charIndex] = charCode.xor(xorIndex.xor(key)).toChar()
                charIndex++
            } while (charIndex < chars.size)

            this[i] = chars.concatToString().intern()
            i++
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            if (lastPart) break

            data = ""
            length = "".length
            chunkLength = 33
            position = -1
            key = 52
            lastPart = true
        }
    }

    /**
     * Lazily filled cache parallel to encodedStrings; a null slot means that entry has not been
     * decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(encodedStringsCount)

    /**
     * Substitution table used by decodeString; it is indexed by the low 8 bits of an encoded
     * entry's first char, so every index from 0 to 255 must be valid.
     */
    private val SBOX = intArrayOf(
        203, 252, 212, 215, 217, 174, 239, 84, 166, 149, 19, 132, 3, 22, 152, 10, 240, 185, 206, 103, 11,
        146, 183, 99, 23, 96, 126, 153, 233, 31, 21, 144, 236, 220, 167, 180, 162, 253, 151, 208, 196,
        46, 225, 222, 108, 104, 192, 9, 6, 179, 97, 128, 83, 168, 115, 246, 37, 98, 105, 202, 232, 101,
        164, 69, 209, 17, 134, 41, 119, 228, 125, 131, 111, 65, 190, 195, 123, 211, 229, 5, 13, 241, 227,
        122, 139, 214, 199, 68, 114, 230, 130, 61, 47, 254, 117, 32, 137, 226, 142, 213, 237, 26, 55,
        221, 244, 25, 156, 66, 219, 235, 36, 161, 173, 54, 193, 27, 67, 62, 158, 218, 138, 12, 124, 72,
        102, 186, 224, 177, 112, 39, 110, 127, 14, 70, 20, 80, 182, 94, 201, 178, 169, 194, 71, 249, 90,
        28, 216, 129, 184, 248, 35, 74, 50, 148, 155, 198, 207, 100, 33, 51, 16, 205, 1, 165, 157, 234,
        95, 4, 91, 89, 243, 106, 73, 53, 59, 44, 150, 8, 116, 188, 30, 81, 140, 238, 242, 136, 56, 250,
        187, 85, 170, 49, 247, 63, 133, 48, 34, 77, 92, 176, 2, 18, 52, 15, 231, 60, 197, 29, 121, 109,
        245, 57, 141, 175, 75, 210, 113, 160, 204, 93, 172, 64, 76, 171, 78, 120, 189, 45, 107, 7, 88,
        24, 118, 135, 79, 255, 143, 147, 87, 200, 82, 42, 0, 159, 145, 181, 58, 251, 223, 43, 38, 86,
        154, 40, 163, 191
    )

    /**
     * Copies the Swing component's current visibility, enabled, focusable and tooltip state into
     * this control once; later changes to the component are not tracked here.
     */
    fun BeControl.initDefaultProperties(
        component: JComponent,
        invisibleState: ControlVisibility = ControlVisibility.Hidden
    ) {
        visible.set(component.getControlVisibility(invisibleState))
        enabled.set(component.isEnabled)
        focusable.set(component.isFocusable)
        tooltip.set(component.toolTipText)
    }

    /**
     * A component that is not visible maps to the caller-chosen state, Hidden by default; a
     * visible one always maps to Visible.
     */
    fun Component.getControlVisibility(
        invisibleState: ControlVisibility = ControlVisibility.Hidden
    ): ControlVisibility = if (!isVisible) invisibleState else ControlVisibility.Visible

    fun Insets.isEmpty(): Boolean =
        left == 0 && top == 0 && right == 0 && bottom == 0

    /**
     * An all-zero inset returns this control unchanged rather than wrapping it in a zero margin.
     * JBInsets values are passed through BeUtil.descale, while plain Insets values are used as
     * given.
     */
    fun BeControl.withMargin(insets: Insets): BeControl {
        if (insets.isEmpty()) {
            return this
        }

        val margin = if (insets is JBInsets) {
            BeMarginsBuilder.margin(
                BeUtil.descale(insets.left),
                BeUtil.descale(insets.top),
                BeUtil.descale(insets.right),
                BeUtil.descale(insets.bottom)
            )
        } else {
            BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)
        }
        return withMargin(margin)
    }

    /**
     * Unlike withMargin, this never descales and never skips zero insets.
     */
    fun Insets.toBeMargin(): BeMargin =
        BeMarginsBuilder.margin(left, top, right, bottom)

    fun String.toBeLabel(): BeLabel = BeLabel(false).apply {
        text.set(this@toBeLabel)
    }

    /**
     * Toolbars and editor components never have their border converted. A JTree skips it only
     * inside a scroll pane, and any other component skips it only when it is invisible in a tree
     * grid.
     */
    private fun Component.doNotConvertBorder(conversionContext: BeConversionContext): Boolean = when {
        this is ActionToolbar -> true
        this is EditorComponentImpl -> true
        this is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
        else -> !isVisible && conversionContext == BeConversionContext.TREE_GRID
    }

    /**
     * A null border also leaves the control as it is. A titled border becomes a BeTitledBorder
     * using the left inside inset and the outside insets as its margin. Status bar widget borders,
     * matched by name, are dropped, and any other border becomes a margin taken from its insets
     * for this component.
     */
    fun BeControl.withBorder(
        component: JComponent,
        conversionContext: BeConversionContext
    ): BeControl {
        if (component.doNotConvertBorder(conversionContext)) {
            return this
        }

        val border = component.border ?: return this
        return when {
            border is IdeaTitledBorder -> withBorder(
                BeTitledBorder(border.title, border.insideInsets.left, border.outsideInsets.toBeMargin())
            )
            border is NamedBorder && (border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName() ||
                border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName()) -> this
            else -> withMargin(border.getBorderInsets(component))
        }
    }

    /**
     * The text goes through processMnemonic first, which may also set shortcutIndex. Rich text
     * gets the foreground only if it is a custom colour, and subtypes other than BeRichText and
     * BeLabel get no text set.
     */
    internal fun BeAbstractText.setTextFrom(
        @Nls text: String?,
        currentForeground: Color? = null,
        mnemonicIndex: Int = -1
    ) {
        val processedText = processMnemonic(text, mnemonicIndex)
        when (this) {
            is BeRichText -> this.text.set(processedText.toRichText(currentForeground.getCustomForeground()))
            is BeLabel -> this.text.set(processedText)
        }
    }

    /**
     * Null text is treated as empty. Text that starts, ignoring case, with the decoded prefix is
     * returned as is and leaves shortcutIndex untouched.
     */
    private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
        val nonNullText = text ?: ""
        if (nonNullText.startsWith(decodeString(589028580 + 22177, 589028580 + 21312, 54257732806723L.toInt()), true)) {
            return nonNullText
        }

        // With a negative mnemonicIndex, both the index and the stripped text are derived from the
        // text. With an index of 0 or more, that index is used and the text is kept unchanged.
        val index = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(nonNullText) else mnemonicIndex
        val resultText = if (mnemonicIndex < 0) UIUtil.removeMnemonic(nonNullText) else nonNullText
        shortcutIndex.set(index)
        return resultText
    }

    /**
     * Theme colours, marked by UIResource, map to null so the default foreground is used; any
     * other colour, or null, passes through.
     */
    internal fun Color?.getCustomForeground(): Color? =
        if (this is UIResource) null else this

    /**
     * An empty controlId falls back to dataId's string form, or to an empty string when dataId has
     * no value.
     */
    internal fun BeControl.getControlOrDataId(): String {
        val id = controlId.value
        return if (id.isEmpty()) {
            dataId.valueOrNull?.toString() ?: ""
        } else {
            id
        }
    }

    /**
     * The click lands at the centre of bounds, or at (0, 0) when bounds is null. It is a single
     * left-button event with the given click count and is not a popup trigger.
     */
    internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
        val point = bounds?.getCenter() ?: Point()
        // The event time comes from a reflectively resolved call
        val arguments = ReflectiveCalls.arguments()
        val method: Method = ReflectiveCalls.method(2154875430945795019L, 96174866242668L)
        val eventTime = try {
            // Unwrapping InvocationTargetException rethrows whatever the invoked method itself
            // threw, instead of the reflective wrapper.
            method.invoke(null, *arguments) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        val event = ClickListener.SyntheticClickEvent(this, eventTime, InputEvent.BUTTON1_DOWN_MASK, point.x, point.y, clickCount, false, MouseEvent.BUTTON1)
        IdeEventQueue.getInstance().dispatchEvent(event)
    }

    /**
     * Null input, or a component with no window ancestor, gives false. Otherwise the result is
     * true if the window or any owner up its chain is a modal dialog, if its root pane marks it as
     * the settings host window, or if its root pane has any non-null value under the decoded key.
     */
    internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
        if (component == null) {
            return false
        }

        return SwingUtilities.getWindowAncestor(component)?.let { window ->
            isWindowOrItsAncestorModal(window) ||
                (window as? RootPaneContainer)?.rootPane
                    ?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true ||
                (window as? RootPaneContainer)?.rootPane
                    ?.getClientProperty(
                        decodeString(
                            605674470 + (-16833 and 0xFFFF),
                            605674470 + (-18739 and 0xFFFF),
                            110500312859105L.toInt()
                        )
                    ) != null
        } ?: false
    }

    /**
     * Walks the owner chain recursively and stops with false at a window that has no owner.
     */
    internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
        if (window is Dialog && window.isModal) {
            return true
        }
        return window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false
    }

    /**
     * Each constraint is copied only if it was set explicitly and both its width and height are
     * positive; a preferred size of 0x20, for example, is skipped. Preferred, max and min are
     * applied in that order, each wrapping the previous result.
     */
    fun BeControl.withSizeConstraints(
        component: JComponent,
        conversionContext: BeConversionContext
    ): BeControl {
        fun Dimension.isNotEmpty(): Boolean {
            return width > 0 && height > 0
        }

        if (conversionContext.shouldConvertSizeConstraints()) {
            var resultControl = this

            if (component.isPreferredSizeSet && component.preferredSize.isNotEmpty()) {
                resultControl = resultControl.withPreferredSize(
                    component.preferredSize.width,
                    component.preferredSize.height
                )
            }

            if (component.isMaximumSizeSet && component.maximumSize.isNotEmpty()) {
                resultControl = resultControl.withMaxSize(
                    component.maximumSize.width,
                    component.maximumSize.height
                )
            }

            if (component.isMinimumSizeSet && component.minimumSize.isNotEmpty()) {
                resultControl = resultControl.withMinSize(
                    component.minimumSize.width,
                    component.minimumSize.height
                )
            }

            return resultControl
        }

        return this
    }

    /**
     * With the guard disabled only POPUP qualifies; with it enabled, TREE_GRID qualifies as well.
     */
    private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean =
        if (isGuardDisabled()) this == BeConversionContext.POPUP
        else this == BeConversionContext.POPUP || this == BeConversionContext.TREE_GRID

    // Decodes an entry of the encrypted string table and caches the result
    private fun decodeString(i: Int, encodedStringIndex: Int, x: Int): String {
        // The first and third arguments, XORed together with a constant and masked to 16 bits,
        // select the table slot.
        val decodedStringIndex = i.xor(x).xor(0xdbd6) and 65535

        if (decodedStrings[decodedStringIndex] == null) {
            val encodedChars = encodedStrings[decodedStringIndex]!!.toCharArray()
            // The encoded entry's first char picks the SBOX value, which is subtracted from both
            // key bytes below.
            val sBoxIndex = (encodedChars[0].code.xor(0).and(255))
            val sbox = SBOX[sBoxIndex]

            // The even-position key starts as the low byte of encodedStringIndex XOR x, minus the
            // SBOX value, wrapped into 0 to 255; for example, -5 becomes 251.
            var shiftAmount = (encodedStringIndex.xor(x).and(255)).minus(sbox)
            if (shiftAmount < 0) {
                shiftAmount = shiftAmount.plus(256)
            }

            // The odd-position key is built the same way from the second byte of
            // encodedStringIndex XOR x.
            var prevCharsetIndex = (encodedStringIndex.xor(x).and(65535)).ushr(8).minus(sbox)
            if (prevCharsetIndex < 0) {
                prevCharsetIndex = prevCharsetIndex.plus(256)
            }

            encodedChars.indices.forEach { index ->
                val char = encodedChars[index]
                // Even and odd positions use separate keys. After each char is decoded, its key is
                // rotated right by three bits within a byte and XORed with the decoded char code,
                // so every output char depends on the chars before it in its half.
                if (index % 2 == 0) {
                    encodedChars[index] = char.code.xor(shiftAmount).toChar()
                    shiftAmount = (shiftAmount.ushr(3).or(shiftAmount.shl(5)) xor encodedChars[index].code).and(255)
                } else {
                    encodedChars[index] = char.code.xor(prevCharsetIndex).toChar()
                    prevCharsetIndex =
                        (prevCharsetIndex.ushr(3).or(prevCharsetIndex.shl(5)) xor encodedChars[index].code).and(255)
                }
            }

            // Interning and storing the result means later calls with the same slot skip the
            // decoding loop.
            decodedStrings[decodedStringIndex] = String(encodedChars).intern()
        }

        return decodedStrings[decodedStringIndex]!!
    }

    /**
     * Static accessors for the guard flag; isGuardDisabled is the form that
     * shouldConvertSizeConstraints reads.
     */
    @JvmStatic
    fun setGuardEnabled(value: Boolean) {guardEnabled = value}

    @JvmStatic
    fun getGuardEnabled() = guardEnabled

    @JvmStatic
    fun isGuardDisabled() = !guardEnabled
}
