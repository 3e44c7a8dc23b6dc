/*
 * Decides which Swing components shown through a Lux adapter are bound as backend-driven local
 * controls, and builds those bindings. accept sorts components: well be-controlizable components,
 * allowed consoles, editors that pass the window and scroll checks, and JCEF panels get
 * ACCEPT_SKIP_SUBTREE, and everything else gets DO_NOT_ACCEPT. bind converts a component into a
 * model with the adapter's session in the LUX context. It suppresses backend painting of the
 * component's editors for the given lifetime and returns the local control together with the
 * component that hosts it. Log text is produced by decodeString, which caches results decoded from
 * the companion's tables.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.TrackOptions

import java.awt.Component
import java.awt.Dialog
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {

    /**
     * Rejects the editor if it is flagged as forbidden, is a diff editor, sits in a settings-host
     * window, has a modal window in its owner chain, or if its editor component has a JScrollPane
     * among its ancestors.
     */
    private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
        val editor = component.editor
        if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) {
            return false
        }

        if (editor.editorKind == EditorKind.DIFF) {
            return false
        }

        // We forbid to be-controlization in lux under the following conditions:
        // 1. Window is modal
        // 2. editor is inside of scroll pane

        val rootPane = (adapter.window as? RootPaneContainer)?.rootPane
        // The property must equal true exactly. A window that is not a RootPaneContainer, or a
        // missing property, yields false and lets the editor through this check.
        val isSettingsPopup = (rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY)) == true
        if (isSettingsPopup) {
            return false
        }

        return !isWindowOrItsAncestorModal(adapter.window) && !isInsideScrollPane(component.editor.component)
    }

    private fun shouldAcceptComponent(component: JComponent): Boolean {
        return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
    }

    private fun isInsideScrollPane(component: Component) =
        TreeTraverse.pathToRoot(component) { it.parent }.any { it is JScrollPane }

    /**
     * The well be-controlizable check runs first, so it accepts any component type. A console
     * whose flag forbids it falls through to the later checks. An editor in a modal dialog fails
     * shouldAcceptEditor and ends at DO_NOT_ACCEPT.
     */
    override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
        // well be-controlizable components are always accepted
        if (RemoteTransferUIManager.isWellBeControlizable(component)) {
            return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        }

        val isConsole = component is ConsoleViewImpl
        if (isConsole) {
            if (shouldAcceptComponent(component)) {
                return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
            }
        }
        if (component is EditorComponentImpl && shouldAcceptEditor(component, adapter)) {
            return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        }

        if (component is JBCefBrowser.MyPanel) {
            return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        }
        return LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
    }

    override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
        val session = adapter.session
        if (session == null) {
            // Without a session no model can be built, so the error is logged with the adapter
            // appended, and a null result means no binding.
            logger.error(decodeString(364636740 - 11281, -364636740 - 4298, 113370321376160L.toInt()) + adapter)
            return null
        }

        val model = component.toBeModel(
            TrackOptions(
                session,
                conversionContext = BeConversionContext.LUX
            ),
            lifetime
        )

        // Runs after the model exists and uses the same lifetime, so painting is restored when the
        // binding's lifetime ends.
        suppressPainting(component, lifetime)

        val hostComponent = getHostComponent(component)
        val localComponent = LxLocalBeControl(model)
        return LuxBackendLocalBinder.BindingInfo(localComponent, hostComponent)
    }

    // Suppresses backend painting of the editors shown by the bound component
    private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
        if (component is EditorComponentImpl) {
            suppressEditorPainting(component.editor, lifetime)
        } else if (component is LanguageConsoleImpl) {
            suppressEditorPainting(component.editor as EditorImpl, lifetime)
            suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
        } else if (component is ConsoleViewImpl) {
            suppressEditorPainting(component.editor as EditorImpl, lifetime)
        } else if (component is JBCefBrowser.MyPanel) {
            // nothing to suppress
        } else if (!RemoteTransferUIManager.isPaintedQuickly(component)) {
            logger.warn(decodeString(2086503330 - 2427, -2086503330 - -25419, 88229304670136L.toInt()) + component)
        }
    }

    private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
        // bracketIfAlive turns suppression on only if the lifetime is still alive, and registers
        // the matching suppressPainting(false) to run when the lifetime terminates.
        lifetime.bracketIfAlive({ editor.suppressPainting(true) }) { editor.suppressPainting(false) }
    }

    /**
     * An editor is hosted by its scroll pane, so the host component covers the scrolled area
     * rather than the bare editor component.
     */
    private fun getHostComponent(component: JComponent): JComponent {
        if (component is EditorComponentImpl) {
            // editors are hosted by their scroll pane
            return component.editor.scrollPane
        } else {
            return component
        }
    }

    /**
     * Recurses up the owner chain until it finds a modal Dialog or reaches a null owner. A
     * non-modal frame owned by a modal dialog returns true through the recursion.
     */
    private fun isWindowOrItsAncestorModal(window: Window): Boolean {
        if (window is Dialog && window.isModal) {
            return true
        }
        return window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false
    }

    companion object {
        /**
         * Seven masks, chosen by character position modulo 7 in unpackStrings.
         */
        private val chunkMasks = intArrayOf(16, 111, 22, 116, 105, 28, 70)

        /**
         * Indexed by the low byte of the first character of an encoded string to get the shift
         * used in decodeString.
         */
        private val keyTable = intArrayOf(
            31, 133, 148, 139, 124, 132, 147, 93, 213, 37,
            217, 15, 4, 12, 113, 83, 146, 60, 58, 49,
            63, 239, 241, 22, 45, 119, 151, 167, 29, 21,
            73, 211, 220, 249, 134, 57, 200, 74, 166, 117,
            121, 186, 111, 144, 244, 172, 127, 174, 145, 205,
            44, 28, 227, 229, 248, 78, 77, 224, 79, 14,
            171, 140, 203, 137, 255, 20, 67, 85, 126, 214,
            41, 11, 95, 129, 178, 162, 10, 240, 101, 80,
            26, 150, 100, 193, 52, 208, 55, 103, 24, 135,
            163, 86, 152, 175, 245, 216, 32, 110, 187, 123,
            228, 98, 112, 164, 23, 226, 5, 215, 38, 231,
            235, 122, 177, 88, 109, 47, 130, 143, 194, 182,
            43, 106, 234, 188, 125, 62, 69, 207, 246, 96,
            202, 114, 210, 64, 8, 99, 70, 35, 158, 118,
            90, 19, 30, 223, 92, 196, 120, 206, 16, 153,
            72, 232, 107, 221, 25, 94, 91, 116, 195, 201,
            76, 242, 252, 0, 17, 197, 238, 155, 40, 236,
            9, 170, 115, 82, 191, 183, 247, 1, 169, 42,
            136, 161, 165, 48, 253, 66, 149, 97, 89, 192,
            141, 27, 160, 142, 173, 243, 36, 222, 51, 230,
            104, 209, 105, 7, 39, 68, 212, 61, 138, 154,
            198, 81, 87, 131, 219, 176, 156, 250, 75, 251,
            50, 18, 157, 184, 34, 180, 46, 204, 233, 33,
            6, 128, 168, 185, 179, 3, 159, 102, 59, 254,
            189, 84, 56, 218, 2, 71, 13, 54, 199, 181,
            190, 237, 53, 225, 108, 65
        )

        // encoded strings, unpacked from length-prefixed chunks
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(15).also {
            // Each call fills slots starting at its start index and returns the next free index,
            // so the second call continues where the first stopped.
            val count = unpackStrings("", 14, 77, it, 0)
            unpackStrings("", 2, 57, it, count)
        }

        /**
         * Cache that runs parallel to encodedStrings; a slot is filled on the first decodeString
         * call for that index.
         */
        private val decodedStrings = arrayOfNulls<String>(15)

        private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

        /**
         * The first chunk's length is firstLength; each later chunk is preceded by one character
         * whose code is that chunk's length. Each character is XORed with key xor chunkMasks[i %
         * 7], where i restarts at 0 for every chunk. With firstLength 2, characters 0 and 1 form
         * the first chunk, and character 2 gives the next length, so the next chunk starts at
         * position 3.
         */
        private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            if (data.isEmpty()) return start
            var count = start
            var length = firstLength
            var position = 0
            while (true) {
                val chars = data.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor chunkMasks[i % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                position += length
                // Stops once position reaches the end of the data; a length character that points
                // past the end makes substring throw.
                if (position >= data.length) {
                    return count
                }
                length = data[position].code
                position++
            }
        }

        private fun decodeString(selector: Int, key: Int, seed: Int): String {
            // Only the low 16 bits are kept, and the result must fall within 0..14 to index the
            // arrays.
            val index = (selector xor seed xor 0x6d94) and 0xffff
            if (decodedStrings[index] == null) {
                // A missing encoded string returns an empty string without being cached.
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                val shift = keyTable[chars[0].code and 0xff]
                val mixed = key xor seed
                var low = (mixed and 0xff) - shift
                // Wraps into 0..255: a low byte of 5 with a shift of 20 gives -15, which becomes
                // 241.
                if (low < 0) {
                    low += 256
                }
                var high = ((mixed and 0xffff) ushr 8) - shift
                if (high < 0) {
                    high += 256
                }
                // Even positions use low and odd positions use high. After each character, that
                // state is rotated right by 3 within 8 bits and XORed with the decoded character.
                // For low = 10: (10 ushr 3) or (10 shl 5) = 321, which is XORed with the character
                // and masked to 8 bits.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor low).toChar()
                        low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor high).toChar()
                        high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and cached, so later calls with the same index return immediately.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }

}
