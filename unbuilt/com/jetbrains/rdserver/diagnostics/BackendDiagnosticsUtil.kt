/*
 * Collects diagnostic logs from the host and, optionally, from connected remote clients, packs
 * them into one temporary zip and sends that zip to a requesting client session.
 * getLogsFromBackend first gets consent from non-owner sessions, then calls collectLogsBackend.
 * That function gathers client archives concurrently through collectClientLogs and
 * getLogsFromClient, then zips the host log directory together with each client archive under its
 * own prefix. The zip goes to the session's transmission host and is deleted once sending ends,
 * whether it succeeds or fails. Fixed message and file-name strings come from two
 * EncodedStringTable instances, which unmask their entries at construction and decode and cache
 * each entry on first lookup.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.SplitBackendBundle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Returns a temporary zip created with deleteOnExit set. Client logs are gathered first under a
 * cancellable progress, and the zip is written afterwards in a separate step.
 */
suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
  // toInt keeps only the low 32 bits of the literal, and that value is the key for every
  // fileStrings lookup in this function.
  val stringKey = 1930557379777L.toInt()
  val userLogs = if (collectClientLogs) {
    @Suppress("DialogTitleCapitalization")
    withProgress(project, IdeBundle.message(fileStrings.decode(-2117042640 - 23884, 2117042640 + 9805, stringKey)), true) {
      collectClientLogs()
    }
  }
  else {
    // With no client logs, archiveUserLogs has nothing to add, so the zip holds only the host log
    // directory.
    emptyList()
  }

  // The archive name prefix depends on whether this process runs as a remote development host.
  val zipInitialName = if (AppMode.isRemoteDevHost()) {
    fileStrings.decode(-2117042640 - 23882, 2117042640 + 27234, stringKey)
  }
  else {
    fileStrings.decode(-2117042640 - 23881, 2117042640 + 8751, stringKey)
  }
  val timestamp = SimpleDateFormat(fileStrings.decode(-2117042640 - 23888, -2117042640 - 3561, stringKey)).format(Date())
  val zippedLogsFile = FileUtil.createTempFile(zipInitialName + fileStrings.decode(-2117042640 - 23887, 2117042640 + 8932, stringKey) + timestamp,
                                               fileStrings.decode(-2117042640 - 23886, -2117042640 - 1474, stringKey), true)

  // Passing false makes this zipping step non-cancellable, unlike the client collection above.
  @Suppress("DialogTitleCapitalization")
  withProgress(project, IdeBundle.message(fileStrings.decode(-2117042640 - 23876, 2117042640 + 25018, stringKey)), false) {
    // File and zip work runs on the IO dispatcher, and use closes the compressor so the archive is
    // finished before the file is returned.
    withContext(Dispatchers.IO) {
      Compressor.Zip(zippedLogsFile).use { compressor ->
        val pathGenerator = UniqueNameGenerator()
        val localLogPath = PathManager.getLogPath()
        compressor.addDirectory("host-log", File(localLogPath))

        archiveUserLogs(userLogs, pathGenerator, compressor)
      }
    }
  }

  return zippedLogsFile
}

/**
 * With a project, the action runs under that project's background progress. Without one, it runs
 * in a plain coroutineScope, and the title and cancellable flag have no effect.
 */
private suspend fun <T> withProgress(project: Project?, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T) =
  if (project != null) {
    withBackgroundProgress(project, title, cancellable = cancellable, action = action)
  }
  else {
    coroutineScope(action)
  }

/**
 * Each triple holds the client archive or null, the session name, and error text or null. Archive
 * contents are copied under a unique prefix and the archive is then deleted, while errors go only
 * to the log and are not written into the zip.
 */
private fun archiveUserLogs(userLogs: List<Triple<File?, String, String?>>, prefixGenerator: UniqueNameGenerator, compressor: Compressor.Zip) {
  val stringKey = 52076110552593L.toInt()
  userLogs.forEach { (localArchive, name, error) ->
    val nameWithPrefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(name))
    if (localArchive != null) {
      compressor.addAllFromZip(localArchive.toPath(), nameWithPrefix)
      // localArchive is a temporary file, no need for it.
      localArchive.toPath().deleteTempDirectory()
    }
    if (error != null) {
      logger.error(fileStrings.decode(367913490 + 40, 367913490 - 9854, stringKey) + name +
                   fileStrings.decode(367913490 + 41, -367913490 - -16900, stringKey) + error)
    }
  }
}

/**
 * Reads the entries from the project fingerprint file and keeps only their fingerprint values.
 */
fun getFingerprints(): FingerprintsData {
  val manager = FingerprintJsonManager()
  return FingerprintsData(manager.getFingerprints(manager.getProjectFingerprintFilePath(), true).map { f -> f.fingerprint })
}

/**
 * Returns null when the user declines or collection fails. Otherwise it starts an asynchronous
 * send and returns the request name and UUID at once, without waiting for the transfer.
 */
suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
  val stringKey = 10928449603536L.toInt()
  logger.info(fileStrings.decode(-2052818340 - -14729, -2052818340 - -32230, stringKey))

  val backendPresentation = session.name

  if (!askForLogCollection(projectId, session, backendPresentation)) return null;

  val file = try {
    val project = projectId?.toProject();
    collectLogsBackend(project, true)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    logger.warn(fileStrings.decode(-2052818340 - -14730, 2052818340 - 19082, stringKey), e)
    return null
  }
  try {
    // The transmission host is obtained on the EDT.
    val service = withContext(Dispatchers.EDT) { session.transmissionHost() }
    // A fresh random UUID per request is what the returned LogFileData carries, so the caller can
    // match it to this transfer.
    val request = FileTransmissionRequest(fileStrings.decode(-2052818340 - -14728, 2052818340 - 6519, stringKey), UUID.randomUUID())

    // handleAsync runs on both success and failure, so the temporary zip is removed either way,
    // and its result is not awaited.
    service.sendFileAsync(file, request).handleAsync { _, _ ->
      file.toPath().deleteTempDirectory()
    }
    return LogFileData(request.name, request.uuid)
  }
  catch (e: Throwable) {
    // If getting the service or starting the send throws, no completion callback was registered,
    // so the file is deleted here. Cancellation is rethrown only after that cleanup.
    file.toPath().deleteTempDirectory()
    if (e is CancellationException) throw e
    logger.warn(fileStrings.decode(-2052818340 - -14730, 2052818340 - 19082, stringKey), e)
    return null
  }
}

/**
 * Owner sessions are accepted without asking. For other sessions, an OK/Cancel warning dialog runs
 * on the EDT under the local client id, and only OK yields true.
 */
private suspend fun askForLogCollection(projectId: RdProjectId?, session: ClientAppSession, clientDescription: String): Boolean {
  if (session.isOwner) return true;

  return withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    writeIntentReadAction {
      val stringKey = 82563083211514L.toInt()
      val project = if (projectId != null) projectId.toProject() else null
      Messages.showOkCancelDialog(
        project,
        SplitBackendBundle.message(dialogStrings.decode(926892575, -926897533, stringKey), clientDescription, PathManager.getLogPath()),
        PlatformSplitBundle.message(dialogStrings.decode(926892573, -926886802, stringKey)),
        SplitBackendBundle.message(dialogStrings.decode(926892570, 926886723, stringKey)),
        CommonBundle.getCancelButtonText(),
        Messages.getWarningIcon()
      ) == Messages.OK
    }
  }
}

/**
 * Fetches logs from every distinct remote app session attached to the current session's projects,
 * skipping the current client when it is remote. Each failure is stored as stack trace text, so
 * one failing client does not stop the others.
 */
private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
  val currentSession = ClientSessionsUtil.getCurrentSession(application)
  // When the current session is local, thisId is null and the filter below keeps every remote
  // session.
  val thisId = currentSession.let { if (it.isRemote) it.clientId else null }
  val sessions = currentSession.projectSessions
    .flatMap { session -> ClientSessionsManager.getProjectSessions(session.project, ClientKind.REMOTE) }
    .filter { it.clientId != thisId }
    .map { it.appSession }
    .distinct()
  // The progress is sized by the number of sessions, and each concurrent task reports one
  // indeterminate step.
  return reportProgress(sessions.size) { reporter ->
    sessions.mapConcurrent { session ->
      val sessionName = session.name
      var localArchive: File? = null
      var error: String? = null
      try {
        localArchive = reporter.indeterminateStep(SplitBackendBundle.message("diagnostic.collecting.logs.from.client", sessionName)) {
          getLogsFromClient(session)
        }
      }
      catch (e: Exception) {
        error = e.stackTraceToString()
      }
      Triple(localArchive, sessionName, error)
    }
  }.toList()
}

/**
 * A null log request from the client's diagnostics host throws LogTransmissionException, which
 * collectClientLogs records as that session's error. Otherwise transmitLogs produces the local
 * archive.
 */
private suspend fun getLogsFromClient(session: ClientAppSession): File {
  val stringKey = 108047748510909L.toInt()
  val backendDiagnosticsHost = BackendDiagnosticsHost.getInstance(session)
  val sessionName = session.name

  val request = backendDiagnosticsHost.getLog()
                ?: throw LogTransmissionException(fileStrings.decode(743751821, -743761557, stringKey))

  return indeterminateStep(IdeBundle.message(fileStrings.decode(743751822, -743739802, stringKey))) {
    transmitLogs(request, sessionName, session)
  }
}

/**
 * The logger is registered under the BackendDiagnosticsHost class, so these messages appear in
 * that category.
 */
private val logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

/**
 * Table of encoded strings. Each block is split into segments whose length is given by the preceding char
 * (the first one by [Triple.second]) and unmasked on creation; single entries are deciphered on first lookup.
 */
private class EncodedStringTable(
  size: Int,
  segmentMasks: IntArray,
  blocks: Array<Triple<String, Int, Int>>,
  private val slotMask: Int,
  private val keyTable: IntArray,
) {
  // Holds entries after the per-block unmasking, still keyed, indexed by slot.
  private val encoded = arrayOfNulls<String>(size)
  // Cache of fully decoded entries, filled lazily by decode.
  private val decoded = arrayOfNulls<String>(size)

  // For example, with a first length of 2, block chars 0–1 form entry one; if char 2 has code 3,
  // chars 3–5 form entry two. Entries are numbered consecutively across blocks.
  init {
    var index = 0
    for ((block, firstLength, blockMask) in blocks) {
      var position = 0
      var length = firstLength
      while (true) {
        val chars = block.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Masks cycle every seven chars within a segment, so char 8 uses segmentMasks[1]
          // combined with the block mask.
          chars[j] = (chars[j].code xor (blockMask xor segmentMasks[j % 7])).toChar()
        }
        encoded[index++] = String(chars).intern()
        position += length
        if (position >= block.length) break
        length = block[position].code
        position++
      }
    }
  }

  // Only the slot selects the cache entry, so a repeated lookup of a slot returns the cached
  // string whatever seed is passed. The slot must be below the table size. On a first lookup, the
  // first char's low byte picks a shift from keyTable. Even and odd positions then get separate
  // running keys, taken from the low and second bytes of seed xor key minus that shift.
  fun decode(id: Int, seed: Int, key: Int): String {
    val slot = (id xor key xor slotMask) and 0xffff
    decoded[slot]?.let { return it }
    val chars = encoded[slot]!!.toCharArray()
    val shift = keyTable[chars[0].code and 0xff]
    val mixed = seed xor key
    var evenKey = (mixed and 0xff) - shift
    // Wraps into 0..255. For example, a low byte of 10 with a shift of 20 gives -10, which becomes
    // 246.
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // The ushr 3, shl 5 and 0xff mask together form an 8-bit rotate right by 3, so key 1
        // becomes 32. Xoring in the already decoded char makes each key depend on all earlier
        // plain chars of the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    val result = String(chars).intern()
    decoded[slot] = result
    return result
  }
}

/**
 * Built eagerly with 24 slots when the file's top-level values are first initialized.
 */
private val fileStrings = EncodedStringTable(
  24,
  intArrayOf(101, 77, 19, 45, 76, 32, 57),
  arrayOf(Triple("", 34, 22), Triple("", 32, 21)),
  0xfffff425.toInt(),
  intArrayOf(
    9, 121, 110, 74, 77, 238, 150, 118, 93, 253, 64, 214, 216, 0, 191, 242,
    252, 88, 68, 243, 196, 222, 30, 171, 29, 156, 225, 160, 1, 244, 247, 89,
    125, 199, 231, 48, 106, 120, 133, 61, 218, 166, 86, 206, 213, 147, 233, 234,
    103, 51, 11, 70, 75, 15, 14, 232, 138, 137, 169, 111, 221, 90, 12, 245,
    92, 52, 141, 19, 153, 134, 164, 105, 155, 45, 135, 57, 130, 23, 188, 28,
    195, 251, 20, 158, 26, 32, 82, 39, 187, 182, 178, 181, 157, 109, 237, 69,
    73, 71, 84, 44, 24, 246, 168, 205, 79, 49, 40, 41, 229, 159, 3, 115,
    208, 175, 102, 91, 47, 184, 254, 35, 236, 114, 248, 31, 151, 174, 250, 117,
    104, 249, 235, 215, 21, 53, 126, 7, 60, 139, 227, 25, 128, 189, 239, 165,
    185, 240, 173, 50, 63, 37, 136, 113, 209, 198, 142, 76, 161, 67, 200, 98,
    16, 78, 163, 2, 58, 46, 80, 224, 220, 162, 99, 145, 107, 55, 226, 66,
    146, 149, 18, 129, 177, 190, 56, 143, 131, 5, 81, 72, 123, 228, 17, 8,
    186, 193, 140, 124, 179, 230, 170, 65, 101, 116, 87, 95, 85, 212, 83, 33,
    132, 127, 13, 176, 172, 34, 59, 223, 201, 197, 144, 42, 203, 241, 219, 183,
    180, 217, 62, 6, 204, 192, 211, 54, 122, 97, 167, 4, 202, 148, 22, 152,
    10, 108, 154, 194, 36, 38, 94, 119, 255, 100, 112, 210, 27, 96, 207, 43,
  ),
)

/**
 * Built lazily, only when the first consent dialog needs its strings.
 */
private val dialogStrings by lazy {
  EncodedStringTable(
    5,
    intArrayOf(125, 8, 36, 8, 60, 106, 71),
    arrayOf(Triple("", 47, 87), Triple("", 24, 37)),
    0x50e4,
    intArrayOf(
      231, 220, 243, 134, 166, 227, 23, 131, 225, 82, 190, 196, 188, 208, 9, 18,
      15, 52, 90, 207, 206, 183, 38, 237, 7, 37, 110, 92, 29, 232, 13, 222,
      161, 179, 244, 252, 47, 152, 70, 34, 86, 102, 51, 137, 59, 99, 163, 191,
      32, 79, 50, 4, 186, 153, 124, 78, 189, 155, 49, 71, 60, 197, 96, 11,
      204, 176, 118, 219, 180, 239, 213, 160, 175, 31, 194, 178, 6, 199, 27, 228,
      61, 97, 28, 149, 117, 119, 87, 170, 22, 210, 55, 115, 116, 46, 66, 56,
      3, 169, 20, 171, 235, 123, 140, 212, 19, 107, 146, 193, 144, 223, 224, 94,
      230, 254, 174, 141, 165, 63, 44, 41, 233, 195, 88, 184, 100, 24, 200, 168,
      147, 58, 211, 98, 35, 105, 214, 85, 109, 142, 40, 250, 255, 106, 64, 111,
      129, 26, 57, 202, 125, 122, 42, 5, 108, 83, 205, 30, 248, 154, 16, 164,
      201, 187, 238, 132, 236, 72, 249, 12, 192, 177, 245, 151, 229, 54, 138, 101,
      158, 121, 162, 181, 45, 251, 69, 130, 135, 74, 84, 95, 128, 247, 133, 127,
      93, 253, 104, 136, 8, 159, 217, 241, 215, 167, 173, 65, 143, 198, 36, 62,
      89, 246, 226, 218, 172, 112, 234, 76, 148, 14, 81, 145, 182, 126, 21, 33,
      156, 157, 240, 221, 39, 17, 103, 67, 185, 80, 216, 48, 209, 77, 0, 68,
      242, 114, 113, 75, 25, 139, 53, 150, 43, 91, 10, 2, 203, 1, 73, 120,
    ),
  )
}
