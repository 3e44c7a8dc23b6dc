/*
 * Builds the initial patch a client needs for a set of text controls. Inside one accumulating
 * patch-engine session it replays each document's text and each editor's caret, and the built
 * patch is returned. Markup recovery is then scheduled on the application thread. Any patch left
 * open before or after the session is reported and closed, so later requests start with no active
 * patch. Log and assertion messages come from a string table that unpackStrings fills once and
 * decryptString decodes on demand, caching each entry by slot.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.MethodTable
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.engine
import java.lang.reflect.InvocationTargetException

// Per-position masks used when unpacking the string table
private val SEGMENT_MASKS = intArrayOf(124, 73, 42, 116, 1, 112, 35)

// Seed chosen by the first character of a packed string
private val FIRST_CHAR_SEEDS = intArrayOf(
    142, 241, 187, 75, 197, 76, 99, 249, 21, 213,
    200, 244, 185, 198, 160, 189, 79, 216, 104, 115,
    191, 10, 111, 125, 230, 9, 110, 192, 175, 18,
    140, 77, 253, 7, 3, 70, 153, 6, 57, 243,
    17, 124, 83, 109, 4, 231, 2, 41, 150, 64,
    162, 143, 78, 232, 205, 127, 20, 166, 225, 161,
    25, 39, 37, 47, 29, 195, 145, 246, 71, 112,
    113, 204, 188, 152, 178, 8, 63, 87, 167, 135,
    56, 239, 141, 116, 66, 149, 236, 102, 186, 170,
    203, 11, 49, 182, 0, 26, 24, 235, 151, 72,
    255, 27, 23, 233, 164, 69, 88, 211, 183, 28,
    163, 137, 13, 248, 222, 224, 221, 91, 159, 130,
    174, 108, 229, 59, 32, 121, 147, 172, 177, 247,
    212, 219, 35, 156, 54, 94, 133, 74, 250, 106,
    97, 92, 45, 193, 254, 103, 86, 238, 30, 240,
    210, 217, 158, 82, 95, 44, 134, 62, 43, 107,
    234, 98, 209, 202, 16, 81, 34, 173, 123, 226,
    48, 155, 40, 119, 36, 65, 208, 169, 5, 138,
    165, 157, 251, 136, 38, 51, 90, 176, 126, 194,
    120, 148, 33, 96, 50, 237, 42, 252, 181, 201,
    214, 131, 117, 84, 68, 220, 180, 55, 114, 22,
    12, 85, 168, 199, 60, 129, 67, 228, 53, 227,
    206, 207, 215, 218, 144, 58, 80, 122, 154, 245,
    132, 61, 93, 100, 196, 14, 184, 89, 242, 223,
    101, 171, 179, 19, 146, 105, 73, 15, 128, 52,
    139, 190, 118, 31, 1, 46
)

/**
 * Built once when this file's top-level properties initialize; decryptString reads from it by
 * slot.
 */
private val encryptedStrings: Array<String?> = unpackStrings()
/**
 * Cache of decoded entries, the same size as the packed table so that slots line up.
 */
private val decryptedStrings = arrayOfNulls<String>(17)

private val LOG: Logger = logger<BackendEditorHost>()

// Splits each packed blob into length-prefixed segments and unmasks them
private fun unpackStrings(): Array<String?> {
    val table = arrayOfNulls<String>(17)
    var index = 0
    val blobs = arrayOf("", "")
    // Length of each blob's first segment; each later segment's length is read from the char just
    // before it.
    val firstLengths = charArrayOf('\u001b', '\r')
    val blobKeys = intArrayOf(69, 121)
    for (part in blobs.indices) {
        val blob = blobs[part]
        var length = firstLengths[part].code
        var position = 0
        while (true) {
            val chars = blob.substring(position, position + length).toCharArray()
            for (i in chars.indices) {
                // The key cycles every seven chars: char i uses the blob key xor SEGMENT_MASKS[i %
                // 7], so positions 0 and 7 share a mask.
                chars[i] = (chars[i].code xor (blobKeys[part] xor SEGMENT_MASKS[i % 7])).toChar()
            }
            table[index++] = String(chars).intern()
            position += length
            // A blob ends when the position reaches its length; otherwise the next char is a
            // length prefix and is skipped.
            if (position >= blob.length) break
            length = blob[position].code
            position++
        }
    }
    return table
}

// Lazily decodes one entry of the string table and caches it
private fun decryptString(id: Int, salt: Int, key: Int): String {
    // Only the low 16 bits select the slot, so id and key must combine to an index below 17.
    val slot = (id xor key xor 0x7966) and 0xffff
    decryptedStrings[slot]?.let { return it }
    val chars = encryptedStrings[slot]!!.toCharArray()
    val seed = FIRST_CHAR_SEEDS[chars[0].code and 0xff]
    val mixed = salt xor key
    // The low byte of salt xor key minus the seed, wrapped into 0..255; for example 10 - 30 = -20
    // becomes 236.
    var even = (mixed and 0xff) - seed
    if (even < 0) even += 256
    // The high byte of the low 16 bits feeds the odd positions in the same way.
    var odd = ((mixed and 0xffff) ushr 8) - seed
    if (odd < 0) odd += 256
    for (i in chars.indices) {
        if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // The running key rotates right by three within 8 bits and then mixes in the decoded
            // char; a key of 1 becomes 0x20 before the xor.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        } else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
    }
    val result = String(chars).intern()
    // Cached after the first call, so later calls for the same slot return this string without
    // decoding.
    decryptedStrings[slot] = result
    return result
}

/**
 * Callers must pass at least one id. The patch holds changes only for ids whose synchronizers
 * exist, and markup recovery runs later, after this returns.
 */
internal suspend fun ClientAppSession.getEditorStates(ids: List<TextControlId>): RdPatch {
    val key = 64620436366219L
    val stringKey = key.toInt()
    // Checked only when JVM assertions are enabled; the message is decoded only if the check
    // fails.
    assert(ids.isNotEmpty()) { decryptString(-1641555219, -1641550813, stringKey) }

    LOG.warn("${decryptString(-1641555220, 1641565136, stringKey)}$clientId${decryptString(-1641555217, -1641553311, stringKey)}$ids")

    val patch = try {
        val editorHost = BackendEditorHost.getInstance(this)
        val requestPatchEngine = engine
        val description = decryptString(-1641555218, 1641562623, stringKey)
        // Reports, without throwing, a patch that is still open from an earlier request.
        requestPatchEngine.softAssertThereIsNoActivePatch(decryptString(-1641555223, 1641575671, stringKey))
        // Captured before the session opens, so a patch leaked before this call is still reported
        // afterwards.
        val wasActive = requestPatchEngine.hasActivePatch
        val gathered = try {
            requestPatchEngine.openAccumulatingSession(false, description).use {
                val lookupArguments = MethodTable.arguments()
                val lookupMethod = MethodTable.method(-6903407716479381969L, key)
                val lookup = try {
                    // Unwrapping InvocationTargetException lets the invoked method's own exception
                    // reach the outer handlers.
                    lookupMethod.invoke(null, *lookupArguments)
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
                val classArguments = MethodTable.arguments()
                val classMethod = MethodTable.method(-6895448982439445734L, key)
                val loggerClass = try {
                    classMethod.invoke(lookup, *classArguments) as Class<*>
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
                val logger = Logger.getInstance(loggerClass)
                // Failures while replaying text or carets are logged to the reflectively chosen
                // logger, and the patch is still built and returned.
                runCatching {
                    it.session.changeScope
                    ids.forEach { id ->
                        ((id.documentId.toSynchronizerOrNull(this) ?: return@forEach) as? PatchEngineDocumentSynchronizer)?.sendInitialTextChange()
                        (editorHost.tryGetSynchronizer(id) ?: return@forEach).sendInitialCaretState()
                    }
                }.getOrLogException(logger)
                // Produces the result and empties the session before use closes it.
                it.session.buildPatchAndClear()
            }
        } catch (e: Throwable) {
            // Repeated close calls drain every nested session; the loop stops once none is active.
            if (wasActive || requestPatchEngine.hasActivePatch) {
                logger<PatchEngine>().error(decryptString(-1641555228, 1641564325, stringKey))
                while (requestPatchEngine.hasActivePatch) requestPatchEngine.closeCurrentSession(decryptString(-1641555225, 1641568395, stringKey) + description)
            }
            throw e
        }
        if (wasActive || requestPatchEngine.hasActivePatch) {
            logger<PatchEngine>().error(decryptString(-1641555222, 1641558676, stringKey))
            while (requestPatchEngine.hasActivePatch) requestPatchEngine.closeCurrentSession(decryptString(-1641555227, -1641567456, stringKey) + description)
        }
        // Runs after this function returns; the disposed check covers a session that ends in the
        // meantime.
        application.invokeLater {
            if (isDisposed) return@invokeLater
            // The sets keep each document and editor once, even when several ids point to the same
            // one.
            val documents = HashSet<Document>()
            val editors = HashSet<Editor>()
            for (id in ids) {
                val synchronizer = id.documentId.toSynchronizerOrNull(this) ?: continue
                documents.add(synchronizer.document)
                // An id without an editor synchronizer still contributes its document.
                editors.add((editorHost.tryGetSynchronizer(id) ?: continue).editor)
            }
            val markupHost = BackendMarkupHost.getInstance(this)
            documents.forEach { document ->
                for (projectSession in projectSessions) {
                    val contributor = markupHost.getContributor(document, projectSession.project) ?: continue
                    contributor.recoverMarkupState()
                }
            }
            editors.forEach { editor -> markupHost.getContributor(editor)?.recoverMarkupState() }
        }
        gathered
    } catch (e: Throwable) {
        // Logs, then rethrows the same exception unchanged.
        throw e.also {
            LOG.warn(decryptString(-1641555231, 1641568827, stringKey))
        }
    }
    // Reached only when gathering succeeded.
    LOG.warn(decryptString(-1641555226, -1641565919, stringKey))
    return patch
}
