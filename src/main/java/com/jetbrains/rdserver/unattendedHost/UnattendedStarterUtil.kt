/*
 * Prepares and starts the unattended remote-development host, keeping state in one object that
 * premain and start share. premain runs first. It decides whether to force the new UI for this
 * session, either from a value looked up by reflection or because an entry under the config
 * directory is missing, and it records in needsToStoreNewUiInStart that start must write that
 * value back. start then applies initial settings through reflected calls, parses the -p and -l
 * options, and passes a rebuilt argument list to Restarter. It then initialises unattended mode
 * inside a telemetry span and prints the direct link. Every log message, setting argument and
 * option text comes from decryptString, which decodes entries of a string table on first use.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rdserver.network.PortNumber
import com.jetbrains.rdserver.network.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import io.opentelemetry.api.trace.StatusCode
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

object UnattendedStarterUtil {

    private val stringTable: Array<String?> = decodeStringTable()

    /**
     * Holds one decoded string per slot and has the same size as stringTable. decryptString fills
     * each slot on its first request and returns the cached copy after that.
     */
    private val stringCache = arrayOfNulls<String>(32)

    private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

    /**
     * Only premain sets this, and only when it overrides the session's new-UI value. start reads
     * it and writes the value back on the EDT.
     */
    private var needsToStoreNewUiInStart: Boolean = false

    /**
     * Must run before start, because start depends on needsToStoreNewUiInStart, which is set here.
     */
    internal fun premain() {
        val key = 73065730407514L
        // the property lookup is resolved through the reflection helper
        val propertyArgs = ReflectionHelper.packArgs(decryptString(-253232662, 253240964, key.toInt()))
        val propertyGetter = ReflectionHelper.findMethod(-90489097332051427L, key)
        val propertyValue = try {
            propertyGetter.invoke(null, *propertyArgs) as String?
        }
        catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // A null result leaves the choice open, so the config-directory check below decides
        // instead.
        var forceNewUi = UnattendedModeManagerImpl.toBooleanWithNumerics(propertyValue)
        if (forceNewUi != null) {
            logger.info(decryptString(-253232661, 253263728, key.toInt()) + forceNewUi + decryptString(-253232664, 253257372, key.toInt()))
        }
        else {
            // When no explicit value is given, a missing entry under the config directory forces
            // the new UI on.
            val hasCustomConfigFolder = PathManager.getConfigDir().resolve(decryptString(-253232663, -253244862, key.toInt())).exists()
            if (!hasCustomConfigFolder) {
                logger.info(decryptString(-253232657, 253259857, key.toInt()))
                forceNewUi = true
            }
        }
        // Overrides only when the choice differs from the current state. For example,
        // forceNewUi=true while isNewUI() is false triggers the override; when they are equal,
        // nothing changes and start skips the store.
        if (forceNewUi != null && forceNewUi != ExperimentalUI.isNewUI()) {
            NewUiValue.overrideNewUiForOneRemDevSession(forceNewUi)
            needsToStoreNewUiInStart = true
        }
        // Unattended mode is switched on whatever the new-UI decision was.
        UnattendedModeManagerImpl.getInstance().isUnattendedMode = true
    }

    /**
     * Each settings change goes through the same reflected method id with a different pair of
     * decoded arguments. The first call runs only when shouldTrustAllProjects is set.
     * InvocationTargetException is unwrapped so callers see the exception thrown by the invoked
     * method itself.
     */
    private fun setupInitialConfiguration() {
        val key = 64406046255686L
        logger.info(decryptString(-1283313680, -1283314851, key.toInt()))

        if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
            val trustAllArgs = ReflectionHelper.packArgs(
                decryptString(-1283313679, 1283325587, key.toInt()),
                decryptString(-1283313666, 1283309713, key.toInt())
            )
            val trustAllMethod = ReflectionHelper.findMethod(3387291031356372286L, key)
            try {
                trustAllMethod.invoke(null, *trustAllArgs)
            }
            catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

        val firstArgs = ReflectionHelper.packArgs(
            decryptString(-1283313665, 1283296881, key.toInt()),
            decryptString(-1283313668, -1283309079, key.toInt())
        )
        val firstMethod = ReflectionHelper.findMethod(3387291031356372286L, key)
        try {
            firstMethod.invoke(null, *firstArgs)
        }
        catch (e: InvocationTargetException) {
            throw e.targetException
        }

        val secondArgs = ReflectionHelper.packArgs(
            decryptString(-1283313667, -1283321400, key.toInt()),
            decryptString(-1283313670, -1283312775, key.toInt())
        )
        val secondMethod = ReflectionHelper.findMethod(3387291031356372286L, key)
        try {
            secondMethod.invoke(null, *secondArgs)
        }
        catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * Parses with stopAtNonOption set to true, so the recognised -p and -l options and their
     * values are dropped. The first unrecognised token and everything after it stay in cmd.args
     * instead of causing a parse error.
     */
    internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
        val cmd = DefaultParser().parse(buildCommonRemoteModeCliOptions(), args.toTypedArray(), true)
        return cmd.args
    }

    /**
     * Applies the initial settings, stores any overridden UI choice, records the arguments a
     * restart should reuse, and then initialises unattended mode on the chosen host and port.
     */
    internal suspend fun start(defaultPort: PortSpec, args: List<String>, overrideOptionSet: Options? = null) {
        val key = 74800733942033L
        if (application.isHeadlessEnvironment) {
            IconManager.activate(null)
        }

        setupInitialConfiguration()

        CustomInstallPathHelper.checkPath()

        // Runs on the EDT with any modality, so an open modal dialog does not hold the write back.
        // It stores the new-UI value that premain overrode for this session.
        if (needsToStoreNewUiInStart) {
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
            }
        }

        // With a caller-supplied option set, stopAtNonOption is false, so an unknown option fails
        // the parse. With the default set, extra arguments are tolerated, as in
        // stripRemoteDevArguments.
        val cmd = DefaultParser().parse(overrideOptionSet ?: buildCommonRemoteModeCliOptions(), args.toTypedArray(), overrideOptionSet == null)

        // parse the port value from command line if any
        val port = cmd.getOptionValue('p')?.let { PortNumber(it.toInt()) } ?: defaultPort
        // Without -l the host stays null, and initUnattendedMode receives null.
        val host = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }

        // A restart keeps only one fixed leading entry, followed by whichever -l and -p values
        // were given, each preceded by its own decoded flag. This way a restarted host reuses the
        // same address and port.
        val currentArgs = mutableListOf(decryptString(-416484175, 416497885, key.toInt()))

        cmd.getOptionValue('l')?.let {
            currentArgs.addAll(listOf(decryptString(-416484176, -416501510, key.toInt()), it))
        }
        cmd.getOptionValue('p')?.let {
            currentArgs.addAll(listOf(decryptString(-416484173, 416497351, key.toInt()), it))
        }

        Restarter.setMainAppArgs(currentArgs)

        // The span covers initialisation and is ended in finally on every path. A failure marks it
        // ERROR, but a CancellationException is rethrown first without touching the status, so
        // coroutine cancellation is not recorded as an error.
        val span = TelemetryManager.getTracer(RDCT).spanBuilder(decryptString(-416484174, 416488668, key.toInt()))
            .startSpan()
        try {
            span.makeCurrent().use { scope ->
                UnattendedModeManagerImpl.getInstance()
                    .initUnattendedMode(host, port)
                // Throws a NullPointerException if initialisation produced no link.
                val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
                println(decryptString(-416484169, -416511865, key.toInt()) + directLink)
                logger.info(decryptString(-416484170, -416486163, key.toInt()) + directLink)
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (exception: Throwable) {
            span.setStatus(StatusCode.ERROR)
            throw exception
        } finally {
            span.end()
        }
    }

    /**
     * Declares -p and -l, each taking one argument. stripRemoteDevArguments and the default path
     * of start both parse with this set.
     */
    internal fun buildCommonRemoteModeCliOptions(): Options = Options().apply {
        val key = 52336220772155L
        addOption(
            Option.builder("p")
                .longOpt(decryptString(2044269202, -2044293226, key.toInt()))
                .desc(decryptString(2044269201, -2044280794, key.toInt()))
                .hasArg()
                .argName(decryptString(2044269200, 2044279236, key.toInt()))
                .build()
        )
        addOption(
            Option.builder("l")
                .longOpt(decryptString(2044269207, -2044283712, key.toInt()))
                .desc(decryptString(2044269206, 2044288806, key.toInt()))
                .hasArg()
                .argName(decryptString(2044269205, -2044276450, key.toInt()))
                .build()
        )
    }

    // Unpacks the string table: each blob is a run of chunks, every chunk after the first one prefixed by its length.
    private fun decodeStringTable(): Array<String?> {
        // The chunk keys repeat every seven characters. Each character is XORed with blobKey xor
        // chunkKeys[j % 7], so for example the character at j=9 uses chunkKeys[2].
        val chunkKeys = intArrayOf(47, 57, 63, 14, 114, 95, 73)
        val table = arrayOfNulls<String>(32)
        var count = 0
        // Each triple holds a blob, the length of its first chunk, and the blob's own key.
        for ((blob, firstChunkLength, blobKey) in listOf(Triple("", 25, 54), Triple("", 4, 21))) {
            if (blob.isEmpty()) continue
            var chunkLength = firstChunkLength
            var offset = 0
            while (true) {
                val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                var j = 0
                do {
                    chars[j] = (chars[j].code xor (blobKey xor chunkKeys[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                // count keeps growing across blobs, so the entries from all blobs fill consecutive
                // slots in order.
                table[count++] = String(chars).intern()
                offset += chunkLength
                if (offset >= blob.length) break
                // The character after a chunk gives the next chunk's length, and offset++ steps
                // past it.
                chunkLength = blob[offset].code
                offset++
            }
        }
        return table
    }

    // Decodes a table entry on first use and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
        // The slot comes from XORing the index, the key and a constant, then keeping the low 16
        // bits.
        val slot = (index xor key xor 0x5b0) and 0xffff
        if (stringCache[slot] == null) {
            // A missing table entry returns an empty result without filling the cache, so a later
            // call repeats the lookup.
            val chars = (stringTable[slot] ?: return "").toCharArray()
            val substitution = intArrayOf(
                165, 251, 137, 217, 32, 21, 36, 41, 135, 15, 242, 145, 158, 219, 205, 232,
                12, 85, 236, 69, 64, 193, 123, 43, 245, 234, 55, 153, 66, 121, 78, 95,
                127, 130, 19, 63, 2, 51, 173, 28, 221, 20, 48, 157, 59, 92, 198, 151,
                99, 220, 253, 10, 13, 40, 24, 9, 89, 147, 240, 27, 134, 184, 156, 68,
                179, 213, 180, 83, 228, 248, 74, 183, 163, 189, 202, 241, 71, 132, 143, 22,
                45, 0, 87, 52, 8, 81, 230, 159, 200, 140, 80, 177, 61, 188, 11, 60,
                133, 192, 223, 194, 23, 182, 196, 197, 88, 226, 1, 225, 18, 97, 116, 176,
                34, 111, 155, 7, 93, 108, 174, 162, 210, 233, 49, 239, 160, 70, 238, 98,
                56, 222, 227, 215, 30, 42, 171, 115, 101, 77, 6, 169, 57, 79, 91, 209,
                33, 139, 150, 254, 154, 191, 31, 107, 178, 207, 206, 148, 100, 211, 119, 25,
                76, 103, 75, 124, 204, 136, 54, 50, 208, 4, 141, 118, 170, 26, 218, 90,
                144, 58, 67, 104, 212, 125, 62, 44, 168, 122, 37, 216, 250, 229, 129, 113,
                72, 203, 142, 117, 114, 247, 185, 65, 199, 167, 166, 102, 128, 86, 224, 16,
                252, 46, 35, 175, 181, 38, 53, 243, 84, 110, 195, 131, 149, 126, 106, 105,
                120, 112, 96, 29, 109, 94, 73, 235, 5, 17, 152, 187, 214, 244, 3, 237,
                186, 82, 146, 231, 249, 172, 201, 164, 246, 255, 138, 161, 14, 47, 190, 39
            )
            // The first encoded character's low byte, passed through the substitution table, gives
            // a shift that is subtracted from both starting keys.
            val shift = substitution[chars[0].code and 0xff]
            val mixed = seed xor key
            // Subtracting can go below zero, so the result wraps into 0..255. For example, a low
            // byte of 10 with a shift of 20 gives -10, which becomes 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key starts from bits 8 to 15 of seed xor key.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys. After each character is decoded,
            // its key is rotated right by 3 within a byte and XORed with the decoded character, so
            // decoding must proceed from the start in order.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[j].code) and 0xff
                }
                else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[j].code) and 0xff
                }
            }
            // Interning makes repeated requests for a slot return one shared instance.
            stringCache[slot] = String(chars).intern()
        }
        return stringCache[slot]!!
    }
}
