/*
 * Maps a requested dialog name to an IDE action or dialog and reports the outcome as a CliResult.
 * Each name it compares against comes from the companion's decrypt, which decodes an entry from a
 * table filled once at class initialization and caches the result. Three names hand a decoded
 * action name to showDialogStarter. One name opens the plugin configurable against the default
 * project and another opens the full settings dialog. Any other value, including null, shows an
 * error dialog and returns exit code 1.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

private class ShowDialogStarterProcessExternalCommandLine2(private val requestedDialog: String?, private val showDialogStarter: ShowDialogStarter) {

    suspend operator fun invoke() : CliResult {
        // The Long is truncated to Int and passed as the seed to every decrypt call, so each call
        // site's id and key only resolve correctly together with this seed.
        val key = 81623418749111L.toInt()
        // Matching uses string equality against non-null decoded values, so a null requestedDialog
        // can only reach the else branch.
        when (requestedDialog) {
            decrypt(1860276510 - 12186, -1860276510 - -19638, key) -> {
                showDialogStarter.invokeAction(decrypt(1860276510 - 12175, -1860276510 - -12587, key))
                return CliResult.OK
            }
            decrypt(1860276510 - 12185, 1860276510 - 10505, key) -> {
                showDialogStarter.invokeAction(decrypt(1860276510 - 12178, -1860276510 - -24501, key))
                return CliResult.OK
            }
            decrypt(1860276510 - 12188, 1860276510 - 5899, key) -> {
                showDialogStarter.invokeAction(decrypt(1860276510 - 12177, -1860276510 - -23290, key))
                return CliResult.OK
            }
            decrypt(1860276510 - 12183, 1860276510 - 8286, key) -> {
                // getServiceAsync suspends until ProjectManager is available, and the settings are
                // then opened against its default project.
                val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject
                val configurable = PluginManagerConfigurable()
                try {
                    @Suppress("DEPRECATION")
                    ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
                } finally {
                    // The finally block releases the configurable's UI even when editConfigurable
                    // throws.
                    configurable.disposeUIResources()
                }
                return CliResult.OK
            }
            decrypt(1860276510 - 12184, -1860276510 - -4714, key) -> {
                val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject
                // Every configurable group returned for the default project is spread into the
                // vararg, so the dialog shows all of them.
                ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
                return CliResult.OK
            }
            else -> {
                // When requestedDialog is null, a decoded fallback string fills the message
                // argument in its place.
                val errorText = CodeWithMeUnattendedHostBundle.message(
                    decrypt(1860276510 - 12180, 1860276510 - 10758, key),
                    requestedDialog ?: decrypt(1860276510 - 12179, 1860276510 - 15588, key)
                )
                Messages.showErrorDialog(errorText, CommonBundle.message(decrypt(1860276510 - 12182, 1860276510 - 30713, key)))
                // The caller gets exit code 1 and the same text that the error dialog showed.
                return CliResult(1, errorText)
            }
        }
    }

    private companion object {
        /**
         * decrypt indexes this table with the low byte of a string's first character, so it needs
         * all 256 entries, and it has them.
         */
        private val SUBSTITUTION = intArrayOf(
            100, 30, 15, 248, 142, 155, 103, 219, 130, 138,
            85, 161, 215, 109, 126, 112, 176, 247, 57, 106,
            140, 160, 159, 255, 201, 133, 24, 120, 213, 147,
            7, 203, 169, 118, 137, 163, 82, 148, 149, 232,
            49, 217, 244, 171, 67, 71, 226, 136, 68, 127,
            240, 167, 193, 32, 74, 76, 60, 40, 64, 231,
            19, 134, 29, 90, 249, 21, 122, 35, 222, 72,
            10, 124, 170, 197, 16, 177, 9, 69, 13, 190,
            158, 45, 192, 44, 20, 31, 37, 17, 95, 174,
            208, 125, 178, 198, 86, 52, 210, 5, 107, 195,
            93, 223, 141, 139, 243, 96, 236, 43, 123, 146,
            132, 8, 230, 228, 117, 78, 242, 252, 70, 18,
            27, 229, 73, 63, 79, 175, 97, 237, 108, 212,
            234, 3, 54, 62, 179, 187, 75, 50, 206, 88,
            111, 55, 241, 38, 98, 216, 194, 188, 224, 150,
            238, 129, 119, 145, 41, 115, 227, 207, 220, 131,
            80, 144, 246, 165, 185, 33, 22, 183, 1, 36,
            245, 204, 83, 162, 143, 66, 254, 202, 6, 46,
            200, 253, 251, 214, 11, 0, 28, 250, 56, 110,
            186, 91, 209, 53, 225, 157, 84, 39, 25, 180,
            102, 239, 89, 4, 166, 47, 172, 152, 164, 153,
            156, 168, 48, 26, 104, 218, 135, 42, 189, 87,
            128, 233, 59, 99, 196, 105, 114, 211, 205, 121,
            173, 116, 12, 77, 94, 51, 92, 154, 151, 101,
            182, 191, 199, 81, 34, 184, 113, 235, 61, 14,
            2, 23, 65, 58, 221, 181
        )

        /**
         * Both arrays are indexed by the slot that decrypt computes, and decryptedStrings starts
         * all-null and fills lazily.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        init {
            // Splits the packed data into length-prefixed segments and unmasks each one.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var dataLength = data.length
            var segmentLength = 8
            var pos = -1
            // Each segment is masked with this key combined with a seven-entry cycle, and the
            // second pass switches to a different key.
            var segmentKey = 28
            var secondPart = false
            while (true) {
                pos++
                val chars = data.substring(pos, pos + segmentLength).toCharArray()
                var j = 0
                do {
                    val mask = when (j % 7) {
                        0 -> 103
                        1 -> 17
                        2 -> 97
                        3 -> 22
                        4 -> 107
                        5 -> 113
                        else -> 6
                    }
                    // Character j is XORed with segmentKey XOR the mask for j % 7, so characters 0
                    // and 7 share a mask.
                    chars[j] = (chars[j].code xor (segmentKey xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                pos += segmentLength
                if (pos < dataLength) {
                    // The character just after a segment holds the next segment's length as its
                    // code value.
                    segmentLength = data[pos].code
                    continue
                }
                // The second pass runs once, and every segment from both passes goes into the same
                // strings array in order.
                if (secondPart) break
                data = ""
                dataLength = data.length
                segmentLength = 2
                pos = -1
                segmentKey = 89
                secondPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(17)
        }

        // Decodes an obfuscated string constant and caches the result.
        private fun decrypt(id: Int, key: Int, seed: Int): String {
            // The slot must land in 0..16, or the array access throws.
            val slot = (id xor seed xor 0x2131) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The first encoded character selects a shift, and that shift offsets both
                // starting keys.
                val shift = SUBSTITUTION[chars[0].code and 0xff]
                val mixed = key xor seed
                var evenKey = (mixed and 0xff) - shift
                // The key wraps into 0..255, so a low byte of 10 with a shift of 30 gives -20 +
                // 256 = 236.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The key rotates right by three bits within a byte and then mixes in the
                        // decoded character, so each key depends on the text before it. For
                        // example, a key of 8 rotates to 1 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Later calls with the same slot return this cached string without decoding again.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
