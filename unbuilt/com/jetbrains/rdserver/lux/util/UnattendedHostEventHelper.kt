/*
 * Turns input events sent by a client session into AWT events for a target window and dispatches
 * them on the IDE event queue. convertAndDispatchLxEvent calls convertLxEvent, which picks a
 * fromLx conversion by event subtype. For window events it also resolves the referenced window.
 * Before dispatch it applies a side effect for each kind of event: it updates the focus peer for
 * window events, mouse state and the cursor for mouse events, and the text selection for input
 * method events. Log texts and a registry key come from a 14-entry string table, built once at
 * object start and decoded one entry at a time by decryptString, which caches each result.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.impl.FocusManagerImpl
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.platform.codeWithMe.lux.util.fromLx
import com.jetbrains.rdserver.lux.awt.peer.LuxWindowPeer
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import java.awt.AWTEvent
import java.awt.Window
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import javax.swing.text.JTextComponent
import sun.awt.AWTAccessor

object UnattendedHostEventHelper {
  /**
   * Filled once when the object is initialised; decryptString reads entries from it by index.
   */
  private val encryptedStrings: Array<String?> = readEncryptedStrings()
  /**
   * Cache with the same 14 slots as encryptedStrings; a null slot means that entry has not been
   * decoded yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(14)
  private val logger = Logger.getInstance(UnattendedHostEventHelper::class.java)
  /**
   * A getter, so the service is looked up on each access rather than once at initialisation.
   */
  private val hostService: LuxHostService get() = LuxHostService.getInstance()

  /**
   * Returns null without dispatching when conversion yields null, for example when a window
   * event's reference resolves to no window; otherwise it dispatches the converted event and
   * returns it.
   */
  fun convertAndDispatchLxEvent(session: ClientAppSession, lxEvent: LxEvent, target: Window, refEvent: MouseEvent? = null): AWTEvent? {
    // Long.toInt keeps only the low 32 bits; decryptString combines this value with each id and
    // seed.
    val key = 659403502406L.toInt()

    val event = convertLxEvent(session.clientId, lxEvent, target, refEvent) ?: return null

    // The message is only built, and its parts only decoded, when trace logging is on.
    when (logger.isTraceEnabled) {
      true -> logger.trace(decryptString(2021492610 - 7971, 2021492610 - (-31811).toChar().code, key) + lxEvent
                           + decryptString(2021492610 - 7978, -2021492610 - -20550, key) + event)
      else -> {}
    }

    when (event) {
      is WindowEvent -> {
        when (FocusManagerImpl.FOCUS_REQUESTS_LOG.isDebugEnabled) {
          true -> FocusManagerImpl.FOCUS_REQUESTS_LOG.debug(decryptString(2021492610 - 7976, 2021492610 - 22491, key) + event)
          else -> {}
        }

        // The focus peer is updated only while this registry flag is off: gaining focus records
        // the event's window, losing focus clears it, and other window event ids leave the peer
        // unchanged.
        if (!Registry.`is`(decryptString(2021492610 - 7975, 2021492610 - 25317, key))) {
          when (event.id) {
            WindowEvent.WINDOW_GAINED_FOCUS -> IdeToolkit.getInstance().getKeyboardFocusManagerPeer().setCurrentFocusedWindow(event.window)
            WindowEvent.WINDOW_LOST_FOCUS -> IdeToolkit.getInstance().getKeyboardFocusManagerPeer().setCurrentFocusedWindow(null)
            else -> {}
          }
        }
      }
      is MouseEvent -> {
        // Mouse state is updated before the event is dispatched.
        IdeMouseInfoPeer.processMouseEvent(event, target)

        when (event.id) {
          MouseEvent.MOUSE_EXITED -> {
            // Assumes the target's peer is a LuxWindowPeer; on mouse exit the cursor is refreshed
            // at once.
            val peer = AWTAccessor.getComponentAccessor().getPeer<LuxWindowPeer>(target)
            peer.updateCursorImmediately()
          }
          else -> {}
        }
      }
      else -> {
        // The selection is made before dispatch, so the event is processed with the previous
        // character already selected.
        if (lxEvent is LxInputMethodEvent && lxEvent.selectPreviousCharacter) {
          selectPreviousCharacter(event.source)
        }
      }
    }

    IdeEventQueue.getInstance().dispatchEvent(event)

    return event
  }

  /**
   * Accepts any event source. Editor components use the caret model offset and plain text
   * components use the caret dot; any other source is ignored. With the caret at 5, the range 4..5
   * is selected; at 0 nothing changes.
   */
  private fun selectPreviousCharacter(editorComponent: Any) {
    if (editorComponent is EditorComponentImpl) {
      val editor = editorComponent.editor
      val offset = editor.caretModel.offset

      if (offset > 0) {
        editor.selectionModel.setSelection(offset - 1, offset)
      }
    }
    else if (editorComponent is JTextComponent) {
      val position = editorComponent.caret.dot

      if (position > 0) {
        editorComponent.select(position - 1, position)
      }
    }
  }

  /**
   * Each supported subtype goes to its own fromLx overload. Mouse events also pass false and
   * refEvent. Window events pass a resolver that maps a window reference to a Window. Any other
   * subtype throws IllegalStateException through error.
   */
  private fun convertLxEvent(clientId: ClientId, e: LxEvent, target: Window, refEvent: MouseEvent?): AWTEvent? {
    val key = 84875461231548L.toInt()

    when (e) {
      is LxKeyEvent -> return e.fromLx(clientId, target)
      is LxMouseEventBase -> return e.fromLx(clientId, target, false, refEvent)
      is LxInputMethodEvent -> return e.fromLx(clientId, target)
      is LxWindowEvent -> return e.fromLx(clientId, target) a@{ windowRef ->
        val lambdaKey = 92874278202701L.toInt()

        // A missing reference yields no window, so the caller dispatches nothing.
        if (windowRef == null) return@a null

        when (windowRef) {
          is LxIdeFrameRef, is LxNonLuxWindowRef -> return@a IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
          is LxLuxWindowRef -> {
            // A Lux window is found through its host adapter by id; an unknown id gives null.
            val adapter = hostService.getAdapter(windowRef.id) ?: return@a null
            return@a adapter.window
          }
          is LxPopupWindowRef -> {
            // Popups need a controller session; with no session, or with no popup for the id, the
            // result is null and a warning is logged.
            val popupWindow = application.getControllerSessionOrNull()?.let {
              BackendBeAbstractPopup.getPopupWindow(windowRef.id, it)
            }

            if (popupWindow == null) {
              logger.warn(decryptString(94632540 - 1023, -94632540 - -14942, lambdaKey) + windowRef.id
                          + decryptString(94632540 - 1024, -94632540 - -5382, lambdaKey))
            }

            return@a popupWindow
          }
          else -> error(decryptString(94632540 - 1025, 94632540 - 28571, lambdaKey) + windowRef)
        }
      }

      else -> error(decryptString(1682414520 + 31991, 1682414520 + 32563, key) + e)
    }
  }

  // Splits the packed literal data into length-prefixed chunks and unmasks each of them
  private fun readEncryptedStrings(): Array<String?> {
    // The table size must match decryptedStrings, because decryptString indexes both arrays with
    // the same index.
    val table = arrayOfNulls<String>(14)
    var count = 0
    var data = ""
    // Only the first chunk's length is given here; each later length is read from the character
    // that follows the previous chunk.
    var chunkLength = 7
    var position = -1
    var chunkKey = 92
    var secondPart = false

    while (true) {
      position++
      val chunk = data.substring(position, position + chunkLength).toCharArray()
      for (index in chunk.indices) {
        // Each character is XORed with chunkKey and with a mask that repeats every 7 positions.
        chunk[index] = (chunk[index].code xor (chunkKey xor chunkMask(index % 7))).toChar()
      }
      table[count++] = String(chunk).intern()

      // Trace: position starts at -1 and becomes 0, the chunk covers 0 to 6, and position becomes
      // 7, which is the length prefix; the next pass increments position to 8, past the prefix.
      position += chunkLength
      if (position < data.length) {
        chunkLength = data[position].code
        continue
      }

      // The data is read in two parts; the table is returned after the second part runs out.
      if (secondPart) return table

      // The second part restarts reading with its own first length, 20, and its own key, 49.
      data = ""
      chunkLength = 20
      position = -1
      chunkKey = 49
      secondPart = true
    }
  }

  /**
   * Called only with index % 7, so index 6 falls to the else branch and gives 71.
   */
  private fun chunkMask(index: Int): Int = when (index) {
    0 -> 126; 1 -> 49; 2 -> 77; 3 -> 65; 4 -> 100; 5 -> 92
    else -> 71
  }

  // Decodes a table entry on first use and caches the result
  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The id is XORed with the key and a constant and masked to 16 bits; the result must fall
    // within 0..13, or the array access throws.
    val index = (id xor key xor 0xffff9b1a.toInt()) and 0xffff
    decryptedStrings[index]?.let { return it }

    // The non-null assertion throws if the table slot is empty.
    val chars = encryptedStrings[index]!!.toCharArray()
    // The low byte of the first character selects the offset subtracted from both starting keys.
    val offset = stringKeyOffset(chars[0].code and 0xff)
    val mixed = seed xor key
    // The low byte of seed XOR key starts the even-position key, and the next byte starts the
    // odd-position key. Each is shifted by the offset and wrapped into 0..255, so a byte of 10
    // with offset 30 gives -20 + 256 = 236.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }

    // Even and odd positions each use their own running key. After each character, that key is
    // rotated right by 3 within 8 bits and XORed with the decoded character. For example, a key of
    // 1 becomes 32 before the XOR.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }

    // The decoded string is interned and stored, so later calls with the same index return it
    // without decoding again.
    val result = String(chars).intern()
    decryptedStrings[index] = result
    return result
  }

  /**
   * The argument is a byte in 0..255; values 0..254 map through the table, and 255 falls to the
   * else branch, giving 167.
   */
  private fun stringKeyOffset(value: Int): Int = when (value) {
    0 -> 137; 1 -> 131; 2 -> 97; 3 -> 147; 4 -> 237; 5 -> 146; 6 -> 209; 7 -> 53
    8 -> 41; 9 -> 31; 10 -> 35; 11 -> 15; 12 -> 199; 13 -> 98; 14 -> 195; 15 -> 135
    16 -> 186; 17 -> 145; 18 -> 164; 19 -> 221; 20 -> 84; 21 -> 224; 22 -> 133; 23 -> 74
    24 -> 73; 25 -> 244; 26 -> 122; 27 -> 77; 28 -> 69; 29 -> 40; 30 -> 118; 31 -> 213
    32 -> 191; 33 -> 10; 34 -> 22; 35 -> 128; 36 -> 187; 37 -> 6; 38 -> 20; 39 -> 242
    40 -> 44; 41 -> 23; 42 -> 148; 43 -> 190; 44 -> 83; 45 -> 248; 46 -> 50; 47 -> 129
    48 -> 254; 49 -> 177; 50 -> 156; 51 -> 102; 52 -> 106; 53 -> 119; 54 -> 62; 55 -> 43
    56 -> 58; 57 -> 241; 58 -> 103; 59 -> 76; 60 -> 92; 61 -> 251; 62 -> 141; 63 -> 197
    64 -> 12; 65 -> 54; 66 -> 200; 67 -> 87; 68 -> 249; 69 -> 112; 70 -> 204; 71 -> 66
    72 -> 143; 73 -> 228; 74 -> 233; 75 -> 82; 76 -> 229; 77 -> 81; 78 -> 26; 79 -> 13
    80 -> 19; 81 -> 125; 82 -> 210; 83 -> 239; 84 -> 60; 85 -> 155; 86 -> 104; 87 -> 139
    88 -> 115; 89 -> 207; 90 -> 157; 91 -> 116; 92 -> 208; 93 -> 49; 94 -> 94; 95 -> 29
    96 -> 9; 97 -> 75; 98 -> 2; 99 -> 183; 100 -> 216; 101 -> 126; 102 -> 222; 103 -> 140
    104 -> 42; 105 -> 85; 106 -> 219; 107 -> 227; 108 -> 151; 109 -> 247; 110 -> 180; 111 -> 70
    112 -> 214; 113 -> 163; 114 -> 57; 115 -> 253; 116 -> 201; 117 -> 154; 118 -> 165; 119 -> 217
    120 -> 161; 121 -> 96; 122 -> 4; 123 -> 136; 124 -> 30; 125 -> 252; 126 -> 123; 127 -> 52
    128 -> 121; 129 -> 211; 130 -> 45; 131 -> 11; 132 -> 159; 133 -> 226; 134 -> 108; 135 -> 46
    136 -> 166; 137 -> 179; 138 -> 138; 139 -> 153; 140 -> 158; 141 -> 225; 142 -> 114; 143 -> 168
    144 -> 55; 145 -> 51; 146 -> 18; 147 -> 174; 148 -> 130; 149 -> 86; 150 -> 16; 151 -> 206
    152 -> 231; 153 -> 65; 154 -> 61; 155 -> 34; 156 -> 223; 157 -> 178; 158 -> 181; 159 -> 120
    160 -> 28; 161 -> 162; 162 -> 1; 163 -> 205; 164 -> 37; 165 -> 132; 166 -> 95; 167 -> 63
    168 -> 0; 169 -> 193; 170 -> 56; 171 -> 38; 172 -> 80; 173 -> 243; 174 -> 24; 175 -> 71
    176 -> 230; 177 -> 88; 178 -> 172; 179 -> 79; 180 -> 32; 181 -> 220; 182 -> 250; 183 -> 117
    184 -> 124; 185 -> 111; 186 -> 7; 187 -> 101; 188 -> 173; 189 -> 232; 190 -> 36; 191 -> 17
    192 -> 245; 193 -> 72; 194 -> 39; 195 -> 78; 196 -> 152; 197 -> 91; 198 -> 234; 199 -> 59
    200 -> 176; 201 -> 182; 202 -> 235; 203 -> 170; 204 -> 142; 205 -> 21; 206 -> 171; 207 -> 184
    208 -> 144; 209 -> 169; 210 -> 196; 211 -> 48; 212 -> 240; 213 -> 215; 214 -> 68; 215 -> 109
    216 -> 90; 217 -> 3; 218 -> 202; 219 -> 25; 220 -> 99; 221 -> 203; 222 -> 27; 223 -> 33
    224 -> 255; 225 -> 8; 226 -> 107; 227 -> 113; 228 -> 185; 229 -> 218; 230 -> 100; 231 -> 236
    232 -> 67; 233 -> 246; 234 -> 47; 235 -> 64; 236 -> 198; 237 -> 238; 238 -> 194; 239 -> 175
    240 -> 5; 241 -> 160; 242 -> 189; 243 -> 134; 244 -> 110; 245 -> 93; 246 -> 192; 247 -> 89
    248 -> 14; 249 -> 212; 250 -> 150; 251 -> 188; 252 -> 127; 253 -> 105; 254 -> 149
    else -> 167
  }
}
