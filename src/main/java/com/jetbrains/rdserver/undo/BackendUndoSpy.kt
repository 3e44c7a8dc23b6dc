/*
 * Forwards the IDE's undo and command events for one project to every remote client session as
 * patch items. commandStarted opens an accumulating session for each remote session and pushes a
 * Start descriptor. undoableActionAdded and commandFinished only reach sessions whose engine
 * already has a current session: the first pushes action updates, the second pushes an Update with
 * the group id, then a Finish, and then closes the session. undoRedoPerformed opens and closes a
 * session in one call, subject to its guards. Labels and session identifiers are assembled from
 * entries of an encoded string table in the companion, which are decoded lazily and cached by
 * slot.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorBase
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.annotations.ApiStatus

/**
 * Bound to a single project; every callback compares its project argument with this one and
 * ignores events from other projects.
 */
@ApiStatus.Experimental
internal class BackendUndoSpy(private val project: Project) : UndoSpy {
  override fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy) {
    // Events raised while a backend-first undo or redo is running are not forwarded.
    if (this.project != project || isUndoRedoBackendFirstInProgress) return

    val commandName = CommandProcessor.getInstance().currentCommandName.orEmpty()
    // The block runs inside a coroutine started UNDISPATCHED, so it begins executing on the
    // calling thread before this call returns.
    withStartSession(decryptString(282062640 + 12751, -282062640 - 24715, 100240523805570L.toInt()) + commandName) { session ->
      val projectId = getOrCreateRdProjectId(project)

      val cmdDescriptor = RdPatchCmdDescriptorStart(
        decryptString(69991380 + 1167, 69991380 + 31908, 91727686558486L.toInt()) + commandName,
        if (CommandProcessor.getInstance().isUndoTransparentActionInProgress) RdTrnspGroupId() else null,
        projectId
      )

      pushChange(session, RdCmdItem(cmdDescriptor))
    }
  }

  /**
   * Each affected document is mapped to a file id for the given session, and documents with no id
   * there are dropped. A null element in affectedDocuments throws at the `!!`.
   */
  override fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType) {
    if (this.project != project || isUndoRedoBackendFirstInProgress) return

    withSession { session ->
      val documents = action.affectedDocuments?.mapNotNull { getFileId(session, it!!) }

      // An action with documents but none resolvable is skipped. Example: two affected documents,
      // neither bound to the session, give an empty list, so nothing is pushed. A null
      // affectedDocuments leaves documents null, and the step is still pushed with a null list.
      if (documents?.isEmpty() == true) return@withSession

      val projectId = getOrCreateRdProjectId(project)
      val step = RdPatchUndoableActionUpdate(
        type.toString(),
        documents,
        action.isGlobal,
        projectId
      )
      pushChange(session, RdCmdItem(step))
    }
  }

  /**
   * Runs only for remote sessions that already have an open engine session.
   */
  override fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean) {
    if (this.project != project || isUndoRedoBackendFirstInProgress) return

    withCloseSession(decryptString(785371440 + 61548, -785371440 - 49526, 136430421582566L.toInt()) + CommandProcessor.getInstance().currentCommandName) { session ->
      val cmdUpdateDescriptor = RdPatchCmdDescriptorUpdate(
        decryptString(24379020 - 28716, 24379020 - 6378, 109276877286675L.toInt()) + commandName,
        getGroupId(session, commandGroupId, isTransparent),
        getOrCreateRdProjectId(project)
      )
      // The Update carrying the group id is pushed ahead of the Finish item, so it belongs to the
      // command before the command is ended.
      pushChange(session, RdCmdItem(cmdUpdateDescriptor))

      val cmdDescriptor = RdPatchCmdDescriptorFinish(getOrCreateRdProjectId(project))
      pushChange(session, RdCmdItem(cmdDescriptor))
    }
  }

  override fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean) {
    if (this.project != project) return
    // isBackendFirstUndoSupported is fixed at false, so this method always returns here.
    if (!isBackendFirstUndoSupported) return
    if (undoManager.isFrontendRequestProcessing) return

    val textControlId = (editor as? TextEditor)?.editor?.let { BackendEditorHost.getTextControlId(it) }
    // A non-text editor, or a text editor with no registered text control, aborts the call. A null
    // editor passes with a null textControlId.
    if (editor != null && textControlId == null) return

    val projectId = getOrCreateRdProjectId(project)
    // The Start item has an empty label; the undo group id carries the text control and the
    // undo/redo direction, and a Finish follows immediately.
    withStartSession(decryptString(2037352080 - 1669, 2037352080 + 16731, 62463746761586L.toInt())) { session ->
      var cmdDescriptor: RdPatchCmdDescriptorBase = RdPatchCmdDescriptorStart(
        "",
        RdUndoGroupId(textControlId, isUndo),
        projectId
      )
      pushChange(session, RdCmdItem(cmdDescriptor))

      cmdDescriptor = RdPatchCmdDescriptorFinish(projectId)
      pushChange(session, RdCmdItem(cmdDescriptor))
    }
    // Closes the session that was just opened; the empty block pushes nothing more.
    withCloseSession(decryptString(2037352080 - 1670, -2037352080 - 28807, 62463746761586L.toInt())) {}
  }

  // SKIP, nothing to do
  override fun commandMergerFlushed(project: Project?) {}

  private fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
    return undoManager.getFileId(session, docRef)
  }

  /**
   * Transparency is checked first, so a transparent command always maps to RdTrnspGroupId whatever
   * its group object is. The two editor constants are matched by identity. Example: a String group
   * with isTransparent false becomes RdStringGroupId, while a DocCommandGroupId or any unmatched
   * type yields null.
   */
  private fun getGroupId(session: ClientAppSession, commandGroupId: Any?, isTransparent: Boolean): RdCmdGroupId? {
    return when {
      isTransparent -> RdTrnspGroupId()
      commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP -> RdEdtGroupId()
      commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP -> RdDelGroupId()
      commandGroupId is DocCommandGroupId -> return null
      commandGroupId is String -> return RdStringGroupId(commandGroupId)
      commandGroupId is Int -> return RdIntGroupId(commandGroupId)
      commandGroupId is Document -> getDocumentGroupId(session, commandGroupId)
      else -> null
    }
  }

  /**
   * Returns null when the document has no backing virtual file or when that file is not bound to
   * the session.
   */
  private fun getDocumentGroupId(session: ClientAppSession, document: Document): RdDocGroupId? {
    val vf = FileDocumentManager.getInstance().getFile(document) ?: return null
    val fileId = vf.bind(session) ?: return null
    return RdDocGroupId(fileId)
  }

  /**
   * Unlike the other helpers, this one runs for every remote session even if no engine session is
   * open yet. The identifier is two encoded parts interleaved with the name and the client id.
   */
  private fun withStartSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession(true) { session ->
      val clientId = session.clientId
      val sessionIdentifier = decryptString(-1726191900 + 29381, 1726191900 - 23895, 125591707499224L.toInt()) + name +
                              decryptString(-1726191900 + 29380, 1726191900 - 9499, 125591707499224L.toInt()) + clientId

      BackendPatchEngineHost.getInstance(session).scope.launch(Dispatchers.EDT + ClientId.coroutineContext(), CoroutineStart.UNDISPATCHED) {
        val sessionToken = session.getEngine().openAccumulatingSession(true, sessionIdentifier, session)
        block.invoke(session)
        // Created only after the block has run, so suppression starts once the start items have
        // been pushed. The finally clause ends it even if the await fails or is cancelled.
        val receivePendingSessionLD = LifetimeDefinition()
        try {
          // markup stays suppressed until the accumulating session is completed
          BackendMarkupSuppressors.getInstance(session).globalSuppressor.suppress(receivePendingSessionLD.lifetime, sessionIdentifier)
          sessionToken.session.awaitCompleted()
        } finally {
          receivePendingSessionLD.terminate()
        }
      }
    }
  }

  /**
   * Pushes the block's items first, then closes the engine's current session using an identifier
   * with the same layout as the one built in withStartSession.
   */
  private fun withCloseSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession { session ->
      block(session)
      session.getEngine().closeCurrentSession(
        decryptString(692311740 - 30792, -692311740 + 35573, 24658099518747L.toInt()) + name +
        decryptString(692311740 - 30791, -692311740 + 23619, 24658099518747L.toInt()) + session.clientId
      )
    }
  }

  /**
   * Visits only REMOTE client sessions. isStart defaults to false, so callers need an open session
   * unless they ask otherwise.
   */
  private fun withSession(isStart: Boolean = false, block: (ClientAppSession) -> Unit) {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { session ->
      // only a start may run without an already opened session
      if (!isStart && (session.getEngine() as RdPatchEngine).currentSession == null) return@forEachSession
      block.invoke(session)
    }
  }

  /**
   * The item goes into whatever change scope the session's engine currently exposes.
   */
  private fun pushChange(session: ClientAppSession, step: RdPatchItem) {
    session.getEngine().getCurrentChangeScope().pushChange(step)
  }

  private val isBackendFirstUndoSupported: Boolean
    get() = false
  /**
   * Casts the project's UndoManager to BackendUndoManager, which throws if the project uses a
   * different implementation.
   */
  private val undoManager: BackendUndoManager
    get() = UndoManager.getInstance(project) as BackendUndoManager
  /**
   * True only when backend-first undo is supported and the manager is currently undoing or
   * redoing.
   */
  private val isUndoRedoBackendFirstInProgress: Boolean
    get() {
      if (!isBackendFirstUndoSupported) return false
      if (undoManager.isUndoInProgress) return true
      return undoManager.isRedoInProgress
    }

  companion object {
    /**
     * Seven masks, cycled by character position within a chunk during unpacking.
     */
    private val CHUNK_MASKS = intArrayOf(86, 59, 3, 87, 113, 51, 39)
    /**
     * 256 entries, indexed by the low byte of an entry's first encoded character to obtain its
     * decoding seed.
     */
    private val SEED_TABLE = intArrayOf(
      222, 171, 5, 141, 90, 160, 174, 133, 0, 210,
      66, 2, 97, 108, 149, 136, 135, 81, 150, 55,
      33, 44, 17, 198, 207, 227, 165, 154, 31, 152,
      16, 219, 19, 185, 24, 65, 216, 56, 91, 104,
      93, 189, 64, 88, 129, 234, 124, 1, 82, 46,
      77, 84, 114, 37, 20, 220, 211, 137, 45, 130,
      186, 51, 184, 25, 192, 35, 121, 38, 169, 68,
      54, 40, 164, 36, 113, 241, 83, 249, 96, 156,
      123, 194, 111, 107, 9, 34, 42, 22, 13, 15,
      28, 251, 157, 70, 117, 115, 116, 153, 246, 253,
      145, 181, 89, 242, 99, 87, 236, 203, 191, 232,
      139, 223, 125, 92, 43, 72, 212, 131, 95, 132,
      75, 190, 179, 254, 159, 76, 233, 218, 69, 146,
      63, 229, 162, 29, 14, 120, 177, 41, 98, 138,
      49, 200, 47, 74, 100, 80, 167, 197, 140, 18,
      57, 8, 224, 182, 103, 244, 32, 48, 23, 112,
      178, 73, 225, 50, 101, 102, 230, 215, 151, 58,
      172, 86, 217, 183, 94, 30, 202, 52, 142, 235,
      180, 208, 221, 255, 245, 176, 239, 209, 118, 243,
      10, 147, 144, 170, 250, 228, 71, 193, 7, 4,
      213, 109, 27, 237, 6, 247, 155, 60, 158, 78,
      12, 196, 79, 204, 143, 214, 166, 85, 110, 127,
      238, 252, 119, 199, 188, 173, 148, 168, 26, 59,
      201, 53, 187, 126, 134, 231, 248, 3, 62, 128,
      205, 67, 122, 195, 206, 161, 61, 21, 226, 240,
      11, 106, 163, 175, 39, 105
    )
    /**
     * Parallel arrays of 20 slots: encoded entries and their lazily filled decoded forms.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // unpacks the encoded string table; every chunk after the first is prefixed by its length
      val strings = arrayOfNulls<String>(20)
      var count = 0
      var packed = ""
      var chunkLength = 7
      var key = 9
      // offset starts at -1 and is incremented before each substring, so the first chunk starts at
      // index 0. Later chunks skip the length character that precedes them. Example: with length
      // 7, chars 0..6 form a chunk, index 7 holds the next length, and the next chunk starts at 8.
      var offset = -1
      var lastBlock = false
      while (packed.isNotEmpty()) {
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          // Each character is XORed with key xor CHUNK_MASKS[pos % 7]. Example: with key 9 at pos
          // 8, mask index 1 (59) gives 9 xor 59 = 50.
          chars[pos] = (chars[pos].code xor (key xor CHUNK_MASKS[pos % 7])).toChar()
          pos++
        } while (pos < chars.size)
        // Decoded chunks fill slots in order; more than 20 chunks would overflow the array.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < packed.length) {
          chunkLength = packed[offset].code
          continue
        }
        // When the current block is used up, the loop switches once to a second block with key 63
        // and an initial chunk length of 80, and stops after that block.
        if (lastBlock) break
        packed = ""
        chunkLength = 'P'.code
        key = 63
        offset = -1
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(20)
    }

    /**
     * Declared after the init block, so the tables are already filled when this initializer calls
     * decryptString.
     */
    private val BACKEND_COMMAND_PREFIX = decryptString(722365719, 722342413, 92467073257083L.toInt())

    // resolves and caches one entry of the encoded string table
    private fun decryptString(slotKey: Int, charKey: Int, salt: Int): String {
      // The slot is the low 16 bits of slotKey xor salt xor 0x637f and must fall within 0..19, or
      // the array access below throws. Example: slotKey 0x637c with salt 0 gives slot 3.
      val slot = (slotKey xor salt xor 0x637f) and 0xffff
      if (decryptedStrings[slot] == null) {
        // A slot with no encoded entry returns an empty string and caches nothing.
        val chars = encryptedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = charKey xor salt
        // Even positions use the low byte of charKey xor salt minus the seed, and odd positions
        // use the next byte; both wrap into 0..255. Example: low byte 16 with seed 40 gives -24,
        // then 232.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) oddKey += 256
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // The key rotates right by 3 within eight bits, then XORs in the decoded character, so
            // each key depends on the previous output at the same parity. Example: 232 rotates to
            // 29, and with decoded 97 the next key is 124.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      // Non-null here because the slot was either already cached or filled just above.
      return decryptedStrings[slot]!!
    }
  }
}
