/*
 * Filters mod commands before the platform executor runs them, so that guest sessions in a shared
 * backend cannot apply command kinds that are blocked for them. Both entry points first decide
 * whether the acting client is a guest. Non-guests and permitted commands pass straight to the
 * inherited implementation, while a blocked command is swapped for a prebuilt error command, which
 * runs instead. The batch and interactive paths use separate allow checks, so a command can be
 * permitted in one and refused in the other. Message keys and registry keys are stored encoded in
 * a companion table and decoded lazily, with each slot cached after first use.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

@Suppress("UnstableApiUsage")
class RemoteModCommandExecutor : ModCommandExecutorImpl() {
    /**
     * Built once per executor and used in place of any refused command, so a guest sees an error
     * message instead of the command's effect.
     */
    private val commandIsNotAvailable: ModCommand = ModCommand.error(SplitBackendBundle.message(decodeString(1488790363, 1488789660, 35599495118724L.toInt())))

    /**
     * Read from the registry on every access, so changing the flag alters the interactive check
     * without creating a new executor.
     */
    private val canShowDialog: Boolean
        get() = Registry.`is`(decodeString(-701774973, -701771625, 75600716128094L.toInt()))

    /**
     * Guest status comes from the current client id, since batch runs have no editor. A refused
     * command is never partly applied: the whole command, composites included, is replaced by the
     * error.
     */
    override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
        return if (!isGuest() || isAvailableForBatch(command)) {
            super.executeInBatch(context, command)
        } else {
            super.executeInBatch(context, commandIsNotAvailable)
        }
    }

    /**
     * Here the editor, when given, decides whose session is checked, so an editor that belongs to
     * a guest is judged as a guest even if the current client id differs.
     */
    override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
        if (!isGuest(editor) || isAvailableForInteractive(command)) {
            super.executeInteractively(context, command, editor)
        } else {
            super.executeInteractively(context, commandIsNotAvailable, editor)
        }
    }

    /**
     * This when is an expression with no else branch, so it must cover every command subtype. A
     * new subtype therefore has to be added here and in the interactive check before the code
     * compiles. A composite passes only if every child passes, recursing through nested
     * composites. An empty composite passes, since all over no elements is true. In batch mode
     * only system-option updates are refused, while conflict lists and option editing are allowed.
     */
    private fun isAvailableForBatch(command: ModCommand): Boolean {
        return when (command) {
            is ModCompositeCommand                   -> command.commands().all { isAvailableForBatch(it) }
            is ModUpdateSystemOptions                -> false
            is ModShowConflicts                      -> true
            is ModChooseAction                       -> true
            is ModCopyToClipboard                    -> true
            is ModOpenUrl                            -> true
            is ModCreateFile                         -> true
            is ModDeleteFile                         -> true
            is ModMoveFile                           -> true
            is ModDisplayMessage                     -> true
            is ModHighlight                          -> true
            is ModNavigate                           -> true
            is ModNothing                            -> true
            is ModStartRename                        -> true
            is ModStartTemplate                      -> true
            is ModUpdateFileText                     -> true
            is ModEditOptions                        -> true
            is ModUpdateReferences                   -> true
        }
    }

    /**
     * Same rules as the batch check, except that showing conflicts and editing options are allowed
     * only while the canShowDialog flag is on. With the flag off, a composite holding even one
     * such child is refused as a whole.
     */
    private fun isAvailableForInteractive(command: ModCommand): Boolean {
        return when (command) {
            is ModCompositeCommand                   -> command.commands().all { isAvailableForInteractive(it) }
            is ModUpdateSystemOptions                -> false
            is ModChooseAction                       -> true
            is ModCopyToClipboard                    -> true
            is ModOpenUrl                            -> true
            is ModCreateFile                         -> true
            is ModDeleteFile                         -> true
            is ModMoveFile                           -> true
            is ModDisplayMessage                     -> true
            is ModHighlight                          -> true
            is ModNavigate                           -> true
            is ModNothing                            -> true
            is ModStartRename                        -> true
            is ModStartTemplate                      -> true
            is ModUpdateFileText                     -> true
            is ModShowConflicts, is ModEditOptions   -> canShowDialog
            is ModUpdateReferences                   -> true
        }
    }

    /**
     * Without an editor the current client id is used. When no application session matches the id,
     * the client counts as not a guest, so the command runs unfiltered.
     */
    private fun isGuest(editor: Editor? = null): Boolean {
        val clientId = editor?.let { ClientEditorManager.getClientId(it) }
        val session = ClientSessionsManager.getAppSession(clientId ?: ClientId.current) ?: return false
        return session.isGuest
    }

    companion object {
        // Per-position XOR mask used when unpacking the packed string table
        private val UNPACK_MASK = intArrayOf(21, 65, 124, 53, 22, 31, 28)

        // Offset table selected by the low byte of an entry's first character
        private val SEED_OFFSETS = intArrayOf(
            191, 192, 118, 181, 175, 46, 41, 119, 129, 95,
            69, 101, 212, 8, 123, 90, 17, 172, 243, 226,
            25, 78, 171, 237, 235, 115, 11, 144, 141, 227,
            240, 185, 80, 88, 225, 32, 96, 45, 170, 176,
            5, 59, 58, 167, 169, 30, 239, 177, 210, 198,
            231, 217, 16, 31, 128, 234, 200, 44, 112, 248,
            238, 166, 223, 193, 70, 100, 142, 36, 251, 146,
            254, 161, 207, 196, 135, 97, 130, 20, 143, 27,
            52, 109, 255, 160, 26, 140, 99, 190, 203, 133,
            77, 187, 232, 51, 208, 214, 180, 38, 163, 150,
            174, 83, 54, 55, 108, 155, 94, 186, 182, 29,
            56, 126, 92, 86, 152, 39, 18, 201, 164, 211,
            199, 195, 236, 87, 218, 242, 216, 82, 22, 148,
            252, 4, 47, 7, 34, 173, 197, 49, 67, 224,
            73, 13, 1, 213, 205, 228, 65, 194, 93, 42,
            0, 206, 33, 162, 145, 72, 183, 64, 151, 104,
            131, 136, 122, 250, 179, 74, 53, 3, 222, 105,
            106, 253, 149, 120, 188, 40, 103, 215, 229, 249,
            137, 204, 202, 147, 245, 134, 209, 14, 244, 153,
            158, 71, 230, 221, 111, 15, 114, 79, 9, 2,
            139, 178, 66, 138, 50, 233, 159, 61, 19, 35,
            168, 184, 220, 124, 84, 98, 76, 89, 107, 165,
            116, 85, 23, 132, 241, 156, 24, 110, 62, 247,
            48, 75, 28, 37, 113, 81, 21, 10, 246, 102,
            91, 127, 125, 117, 189, 43, 154, 63, 219, 57,
            60, 157, 6, 121, 12, 68
        )

        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        /**
         * The second unpack call starts at the count returned by the first, so its strings follow
         * the first batch instead of overwriting it. The cache has the same size, so each slot
         * index means the same entry in both arrays.
         */
        init {
            val strings = arrayOfNulls<String>(11)
            val count = unpackStrings("", 26, 82, strings, 0)
            unpackStrings("", 19, 117, strings, count)
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        // Splits a packed blob into chunks; each later chunk is prefixed by its length character
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Each character is XORed with key XOR the mask at position j mod 7, so positions 0, 7
            // and 14 share a mask. The layout is a chunk of firstLength chars, then one char whose
            // code gives the next chunk's length, and so on. For a five-char blob with firstLength
            // 2, chars 0–1 form a string, char 2 has code 2, chars 3–4 form the next string, and
            // offset 5 ends the loop, returning start + 2.
            if (blob.isEmpty()) return start
            var count = start
            var offset = 0
            var chunkLength = firstLength
            while (true) {
                val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor UNPACK_MASK[j % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                offset += chunkLength
                if (offset >= blob.length) {
                    return count
                }
                chunkLength = blob[offset].code
                offset++
            }
        }

        // Decodes an entry of the string table on first use and caches the result
        private fun decodeString(selector: Int, key: Int, seed: Int): String {
            // Only the low 16 bits pick the slot, so a caller's selector and seed must combine to
            // an index inside the table.
            val slot = (selector xor seed xor 0xffff9cdf.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                // A slot with no stored entry yields an empty string and is not cached, so later
                // calls check it again.
                val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
                // The low byte of the first encoded character picks an offset that both running
                // keys subtract.
                val offset = SEED_OFFSETS[chars[0].code and 0xff]
                val mixed = key xor seed
                // The subtraction wraps into 0..255: a key byte of 10 with offset 200 gives −190,
                // and adding 256 gives 66.
                var even = (mixed and 0xff) - offset
                if (even < 0) {
                    even += 256
                }
                var odd = ((mixed and 0xffff) ushr 8) - offset
                if (odd < 0) {
                    odd += 256
                }
                // Even and odd positions use separate running keys. After each character is
                // decoded, its key is rotated right by three bits within a byte and XORed with
                // that decoded character, so each output depends on all earlier ones of the same
                // parity. For example, a key of 1 rotates to 32.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor even).toChar()
                        even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            // Non-null here because this call or an earlier one filled the slot.
            return decodedStrings[slot]!!
        }
    }
}
