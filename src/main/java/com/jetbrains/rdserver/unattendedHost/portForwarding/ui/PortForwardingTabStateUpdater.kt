/*
 * Mirrors per-client port forwarding events into the port forwarding tab's UI model. Each callback
 * first drops ports that ForwardedPortUtil reports as non-user TCP ports. It then looks up the
 * matching row in one of three lists held by the shared PortForwardingTabState, chosen by the
 * port's configuration kind, and either adds or removes a row or sets a single observable property
 * on it. New rows are built by ForwardPortUiDataFactory with the lifetime given to the
 * constructor. Log messages come from a companion string table that is unpacked once when the
 * class loads and unmasked lazily, with a cache, by decryptString.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The listener holds no row state of its own: all rows live in state, so lookups always reflect
 * what the tab currently shows.
 */
internal class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) :
  PerClientPortListener {
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    // Additions that arrive while the state is saving are ignored, so no row is created here for
    // such a port.
    if (state.isSaving) {
      return
    }

    // The lookup guards against duplicate rows when the same port is reported more than once.
    val existing = findForwardedPortUiDataForPort(port)
    if (existing != null) {
      // The port is already shown in the panel
      return
    }

    // The factory ties the new row's data to the updater's lifetime, not to the session of the
    // event.
    state.addForwardedPort(ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port))
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existing = findForwardedPortUiDataForPort(port)

    // A removal for a port with no row only leaves a log entry; nothing is removed.
    if (existing == null) {
      logger.info(decryptString(-208489858, -208484784, 208471978))
    }
    else {
      state.removeForwardedPort(existing)
    }
  }
  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existing = findForwardedPortUiDataForPort(port) ?: return
    // A null name is stored as an empty string, so the name property never holds null from this
    // path.
    existing.nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldDescription: String?,
    newDescription: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existing = findForwardedPortUiDataForPort(port) ?: return
    existing.descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldIcon: Icon?,
    newIcon: Icon?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    // A null new icon keeps the icon that is already shown instead of clearing it.
    if (newIcon == null) {
      return
    }

    val existing = findForwardedPortUiDataForPort(port) ?: return
    existing.statusProperty.icon.set(newIcon)
  }

  override fun tooltipChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldTooltip: String?,
    newTooltip: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existing = findForwardedPortUiDataForPort(port) ?: return
    // Unlike name and description, a null tooltip is passed through unchanged.
    existing.tooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(
    session: ClientAppSession,
    port: ForwardedPort,
    reason: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existing = findForwardedPortUiDataForPort(port)
    if (existing == null) {
      logger.info(decryptString(-1190335095, -1190358846, 1190352988))
      return
    }
    else {
      // The row stays read-only afterwards, since nothing in this listener sets the flag back to
      // false, and the reason becomes the tooltip, which clears it when the reason is null.
      existing.isReadOnlyProperty.set(true)
      existing.tooltipProperty.set(reason)
    }
  }

  override fun exposedUrlChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    newUrl: String,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existing = findForwardedPortUiDataForPort(port) ?: return
    // The exposed URL is shown in the local port column of the row.
    existing.localPortValueProperty.set(newUrl)
  }

  override fun stateChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    newState: ServerSocketPortState,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existing = findForwardedPortUiDataForPort(port) ?: return
    // The row derives every state-dependent field from the new socket state itself.
    existing.updateStateDependentData(newState)
  }

  private fun findForwardedPortUiDataForPort(forwardedPort: ForwardedPort): ForwardedPortUiData? {
    // The row list is picked by configuration kind, with reverse per-client ports checked before
    // exposed ports and everything else treated as a direct forward. A port is therefore only ever
    // matched against rows of its own kind.
    val workingList = when {
      isPerClientReversedForwardedPort(forwardedPort.configuration) -> {
        state.reverseForwardPorts
      }
      isExposedPort(forwardedPort.configuration) -> {
        state.exposedPorts
      }
      else -> {
        state.directForwardPorts
      }
    }

    // A row matches on the target port number of its stored forwarded port, or else on its remote
    // port text parsed as an integer. For example, a row whose remote text is "8080" and which has
    // no stored port matches a port targeting 8080, while non-numeric text can only match through
    // the stored port.
    val found = workingList.find {
      val sourcePort = it.forwardedPortProperty.value
      val intPort = it.remotePortValueProperty.value.toIntOrNull()

      (sourcePort != null && sourcePort.targetPortNumber.equals(forwardedPort.targetPortNumber)) || intPort != null && intPort.equals(forwardedPort.targetPortNumber)
    }

    val sourcePortName = found?.getName()
    val foundSrc = found?.forwardedPortProperty?.value

    // Every lookup is logged with the found row's name and stored port, both null when nothing
    // matched.
    logger.info(decryptString(-780873186, -780870084, 780888006) + sourcePortName + decryptString(-780873185, 780881177, 780888006) + foundSrc)

    return found
  }

  companion object {
    // Per-position masks applied while unpacking the packed string table
    private val CHUNK_MASKS = intArrayOf(105, 24, 28, 6, 16, 6, 84)

    // Key offsets selected by the first character of a packed string
    private val SEED_SHIFTS = intArrayOf(
      161, 75, 116, 178, 82, 255, 9, 40, 203, 79,
      54, 170, 176, 18, 72, 94, 50, 119, 152, 55,
      168, 163, 120, 138, 65, 112, 81, 125, 117, 215,
      93, 246, 242, 157, 232, 132, 29, 74, 162, 67,
      35, 68, 158, 224, 126, 180, 8, 160, 37, 134,
      78, 199, 52, 64, 218, 227, 98, 205, 173, 14,
      142, 92, 53, 43, 110, 208, 251, 210, 106, 107,
      80, 254, 194, 57, 191, 214, 76, 217, 97, 179,
      241, 209, 86, 102, 104, 31, 183, 147, 243, 223,
      155, 99, 121, 192, 70, 206, 33, 204, 244, 123,
      2, 165, 63, 88, 250, 198, 174, 85, 26, 226,
      95, 100, 137, 222, 21, 11, 73, 66, 16, 200,
      47, 238, 51, 239, 124, 181, 90, 252, 5, 188,
      62, 149, 197, 245, 61, 212, 202, 103, 177, 38,
      87, 10, 148, 44, 135, 182, 48, 146, 211, 167,
      56, 7, 193, 77, 4, 118, 28, 32, 1, 151,
      248, 114, 213, 113, 96, 220, 235, 41, 36, 229,
      237, 153, 128, 6, 253, 172, 185, 187, 15, 25,
      129, 249, 84, 159, 39, 17, 233, 231, 207, 27,
      247, 221, 24, 216, 143, 190, 20, 46, 13, 19,
      219, 133, 234, 23, 141, 189, 49, 0, 144, 195,
      3, 171, 186, 201, 156, 154, 89, 111, 12, 30,
      139, 69, 42, 150, 240, 225, 130, 164, 58, 127,
      101, 175, 60, 196, 136, 230, 228, 140, 22, 83,
      115, 59, 169, 45, 166, 109, 184, 108, 145, 122,
      105, 236, 91, 71, 131, 34,
    )

    /**
     * The table is filled in two passes: the second call continues at the index returned by the
     * first, so both blobs share one array.
     */
    private val packedStrings: Array<String?> = arrayOfNulls<String>(13).also { table ->
      val next = unpackChunks("", 8, 28, table, 0)
      unpackChunks("", 13, 102, table, next)
    }

    /**
     * Holds the unmasked strings by the same index as packedStrings and is filled on first use.
     */
    private val decryptedStrings = arrayOfNulls<String>(13)

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    // Splits a blob into chunks (each further chunk is prefixed by its length) and unmasks every chunk with the key
    private fun unpackChunks(packed: String, firstChunkLength: Int, key: Int, into: Array<String?>, startIndex: Int): Int {
      // An empty blob adds no entries and leaves the next free index unchanged.
      if (packed.isEmpty()) return startIndex
      var index = startIndex
      var position = 0
      var chunkLength = firstChunkLength
      while (true) {
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          // The mask position restarts at each chunk, since i counts from zero within the chunk
          // and wraps every seven characters.
          chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        into[index++] = String(chars).intern()
        position += chunkLength
        if (position >= packed.length) {
          return index
        }
        // Each later chunk length is the code of the character just before it. For example, a blob
        // of 3 characters, then a character with code 2, then 2 more characters yields two
        // entries, and the method returns after position reaches 6.
        chunkLength = packed[position].code
        position++
      }
    }

    // Unmasks an entry of the packed string table and caches the result
    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of the mixed value form the index; an index outside the table yields
      // an empty string.
      val index = (selector xor salt xor 0xffffb5d2.toInt()) and 0xffff
      packedStrings.getOrNull(index) ?: return ""
      val cached = decryptedStrings[index]
      if (cached != null) {
        return cached
      }
      val chars = packedStrings[index]!!.toCharArray()
      // The first packed character picks the shift, masked to 0..255 to stay within SEED_SHIFTS.
      val shift = SEED_SHIFTS[chars[0].code and 0xff]
      val mixedSeed = seed xor salt
      // The low byte of the mixed seed keys even positions and the second byte keys odd ones. A
      // negative result wraps into 0..255; for example, a low byte of 10 with a shift of 30 gives
      // -20, then 236.
      var evenKey = (mixedSeed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedSeed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits (1 becomes 32) and is then combined with the
          // just-unmasked character, so each key depends on all earlier output at that parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
