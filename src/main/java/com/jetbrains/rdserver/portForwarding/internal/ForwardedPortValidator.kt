/*
 * Checks a requested forwarded port against the ports already forwarded and returns a
 * PortForwardingResult for the first problem found, or null when the port is acceptable.
 * validatePort picks a check by the kind of configuration. Direct and reversed ports then run a
 * range check, a duplicate check and a cycle check, in that order. Exposed ports get only the
 * range check. The text for errors and log lines comes from decodeString, which decodes an entry
 * of the string table built at object initialization and caches it.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {

    // Substitution table used to derive the per-string key from the first encoded character
    private val substitutionTable = intArrayOf(
        186, 201, 63, 36, 112, 160, 220, 100, 234, 217,
        248, 55, 22, 56, 145, 211, 153, 148, 240, 108,
        236, 78, 178, 155, 50, 20, 157, 218, 249, 34,
        89, 14, 27, 94, 246, 97, 121, 136, 147, 230,
        18, 115, 226, 65, 92, 185, 0, 191, 41, 137,
        180, 102, 62, 158, 227, 146, 51, 247, 159, 103,
        196, 239, 174, 28, 26, 52, 173, 130, 243, 163,
        96, 23, 3, 98, 238, 25, 79, 45, 254, 38,
        219, 5, 21, 235, 86, 64, 85, 195, 49, 206,
        224, 205, 199, 114, 181, 90, 134, 40, 59, 221,
        171, 110, 200, 189, 17, 42, 215, 251, 169, 69,
        111, 253, 75, 43, 73, 109, 202, 61, 150, 68,
        244, 13, 166, 37, 66, 12, 105, 67, 6, 119,
        47, 33, 8, 151, 170, 156, 192, 133, 124, 172,
        128, 54, 118, 229, 125, 208, 197, 4, 129, 222,
        184, 237, 82, 117, 216, 104, 139, 44, 252, 127,
        176, 198, 15, 190, 149, 138, 83, 48, 93, 175,
        144, 60, 209, 120, 77, 123, 80, 232, 179, 126,
        116, 88, 57, 53, 161, 87, 32, 39, 154, 177,
        204, 164, 1, 16, 165, 183, 74, 231, 99, 207,
        245, 187, 212, 122, 214, 233, 2, 58, 210, 242,
        132, 203, 46, 213, 182, 168, 140, 70, 11, 225,
        7, 135, 162, 91, 193, 35, 19, 167, 113, 228,
        107, 29, 95, 241, 143, 188, 142, 101, 152, 72,
        31, 71, 131, 223, 255, 10, 76, 9, 250, 81,
        141, 106, 24, 30, 194, 84,
    )

    /**
     * Filled once, by unpackStrings, when the object initializes; its size of 8 bounds which slots
     * decodeString can resolve.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings and of the same size, so any slot that passes the getOrNull
     * check in decodeString is also in bounds here; null means that slot has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

    /**
     * Returns null when the port passes every check for its kind, otherwise the first failing
     * result; ports is the current list it is compared against.
     */
    fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
        val configuration = port.configuration
        // Branches are tested top to bottom, so a configuration matching the global or per-client
        // direct check goes to validateDirectPort even if a later predicate would also match; an
        // unknown kind throws IllegalStateException via error().
        val result: PortForwardingResult? = when {
            isGlobalForwardedPort(configuration) ||
            isPerClientDirectForwardedPort(configuration)
            -> {
                validateDirectPort(ports, port)
            }

            isPerClientReversedForwardedPort(configuration)
            -> {
                validateReversePort(ports, port)
            }

            isExposedPort(configuration) -> {
                validateExposedPort(port)
            }

            else -> error(decodeString(-1158555111, -1158568661, 138777824703471L.toInt()) + configuration::class.simpleName)
        }

        // The lambda, including the decode, runs only when debug logging is enabled.
        logger.debug { decodeString(-1158555112, 1158577088, 138777824703471L.toInt()) + result }

        return result
    }

    /**
     * Null means in range. On failure the result carries both the rejected number and the
     * configured range, whose bounds are defined in PortForwardingConfiguration.
     */
    fun validatePortInRange(portNumber: Int): PortForwardingResult? {
        val portRange = PortForwardingConfiguration.validPortsRange
        val isPortInRange = portRange.contains(portNumber)
        if (!isPortInRange) {
            return PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
        }

        return null
    }

    private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
        // Precondition matching the dispatch in validatePort; a mismatched configuration throws
        // IllegalArgumentException instead of returning a result.
        require(forwardedPort.configuration.let { isGlobalForwardedPort(it) || isPerClientDirectForwardedPort(it) }) {
            decodeString(31559123, -31578324, 100382007223331L.toInt()) +
            forwardedPort.configuration::class.java.simpleName
        }

        val portNumber = forwardedPort.targetPortNumber

        // The non-local return leaves validateDirectPort with the range error, so an out-of-range
        // port is never checked for duplicates or cycles.
        validatePortInRange(portNumber)?.let { return it }

        // A duplicate is reported before a cycle, so a port that is both already forwarded and
        // cyclic yields PortAlreadyForwarded.
        if (ForwardedPortsFilter.filterBackendForwardedPorts(ports, portNumber).isNotEmpty()) return PortForwardingResult.PortAlreadyForwarded(portNumber)
        if (isBackendCyclicForwarding(ports, portNumber)) return PortForwardingResult.CyclicForwardingError(portNumber)

        return null
    }

    private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
        require(isPerClientReversedForwardedPort(forwardedPort.configuration)) {
            decodeString(-1440933081, -1440913524, 48969776198358L.toInt()) +
            forwardedPort.configuration::class.java.simpleName
        }

        val portNumber = forwardedPort.targetPortNumber

        validatePortInRange(portNumber)?.let { return it }

        // Mirror of validateDirectPort, but duplicates and cycles are looked up on the frontend
        // side.
        if (ForwardedPortsFilter.filterFrontendForwardedPorts(ports, portNumber).isNotEmpty()) return PortForwardingResult.PortAlreadyForwarded(portNumber)
        if (isFrontendCyclicForwarding(ports, portNumber)) return PortForwardingResult.CyclicForwardingError(portNumber)

        return null
    }

    private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
        require(isExposedPort(forwardedPort.configuration)) {
            decodeString(734483507, 734468080, 102246725926337L.toInt()) + forwardedPort.configuration::class.simpleName
        }

        val portNumber = forwardedPort.targetPortNumber

        validatePortInRange(portNumber)?.let { return it }

        return null
    }

    private fun isCyclicForwarding(
        ports: List<ForwardedPort>,
        portNumber: Int,
    ) = isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)

    private fun isBackendCyclicForwarding(
        ports: List<ForwardedPort>,
        portNumber: Int,
    ): Boolean {
        // Cycle search is anchored on the direct ports the filter selects for this target port
        // number.
        val directPorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(ports, PortDirectionType.DIRECT, portNumber)
        // ifEmpty with return exits the whole function with false; let ignores its receiver and
        // yields the reversed ports selected by counterpart port number.
        val reversedCounterpartPorts = directPorts.ifEmpty {
            return false
        }.let {
            ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(ports, PortDirectionType.REVERSED, portNumber)
        }
        val directPortsToCheck = reversedCounterpartPorts.ifEmpty {
            return false
        }.let {
            directPorts
        }

        // A cycle needs at least one direct/reversed pair that point at each other; every pair is
        // tried, and the search stops at the first match.
        return directPortsToCheck.any { directPort ->
            reversedCounterpartPorts.any { reversePort ->
                isPortsCauseCyclicForwarding(
                    directPort,
                    reversePort
                )
            }
        }

    }

    private fun isFrontendCyclicForwarding(
        ports: List<ForwardedPort>,
        portNumber: Int,
    ): Boolean {
        // Same search as isBackendCyclicForwarding with the filters swapped: direct ports by
        // counterpart number, reversed ports by target number.
        val directCounterpartPorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(ports, PortDirectionType.DIRECT, portNumber)
        val reversedTargetPorts = directCounterpartPorts.ifEmpty {
            return false
        }.let {
            ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(ports, PortDirectionType.REVERSED, portNumber)
        }
        val directPortsToCheck = reversedTargetPorts.ifEmpty {
            return false
        }.let {
            directCounterpartPorts
        }

        return directPortsToCheck.any { directPort ->
            reversedTargetPorts.any { reversePort ->
                isPortsCauseCyclicForwarding(
                    directPort,
                    reversePort
                )
            }
        }

    }

    /**
     * Example: direct 8080 to 9090 and reversed 9090 to 8080 (target, counterpart) match both
     * equalities and form a cycle; reversed 9090 to 8081 does not.
     */
    private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
        return directPort.targetPortNumber == reversePort.counterpartPortNumber &&
               directPort.counterpartPortNumber == reversePort.targetPortNumber
    }

    // Splits the packed sources into length-prefixed chunks and unmasks each of them
    private fun unpackStrings(): Array<String?> {
        // Up to 8 strings; count advances once per unmasked chunk.
        val strings = arrayOfNulls<String>(8)
        var count = 0
        var packed = ""
        var chunkLength = 5
        var offset = -1
        var key = 111
        var secondPass = false
        // After each chunk, the char at offset holds the length of the next chunk, and offset++
        // steps past it; the loop runs two passes, each with its own starting length and key.
        while (true) {
            offset++
            if (packed.isNotEmpty()) strings[count++] = unmaskChunk(packed.substring(offset, offset + chunkLength), key)
            offset += chunkLength
            if (offset < packed.length) {
                chunkLength = packed[offset].code
                continue
            }
            // The second time the data runs out, the loop ends; the first time, the state is reset
            // for the second pass.
            if (secondPass) break
            packed = ""
            chunkLength = 'C'.code
            offset = -1
            key = 80
            secondPass = true
        }
        return strings
    }

    private fun unmaskChunk(chunk: String, key: Int): String {
        val chars = chunk.toCharArray()
        var index = 0
        do {
            // The mask cycles with period 7, so characters 0 and 7 use the same mask, each
            // combined with key by XOR.
            val mask = when (index % 7) {
                0 -> 103
                1 -> 75
                2 -> 33
                3 -> 93
                4 -> 94
                5 -> 49
                else -> 68
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
        } while (index < chars.size)
        // Interning lets equal decoded strings share one instance.
        return String(chars).intern()
    }

    // Decodes an entry of the string table once and caches the result
    private fun decodeString(index: Int, keyBits: Int, seed: Int): String {
        // The slot is index XOR seed XOR 0x69f4, kept to 16 bits. For example, index 5 and seed 3
        // give 0x69f2, outside 0..7, so getOrNull returns null and the function returns early.
        val slot = (index xor seed xor 0x69f4) and 0xffff
        encodedStrings.getOrNull(slot) ?: return ""
        if (decodedStrings[slot] == null) {
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the first character indexes the 256-entry table, so every lookup is
            // in bounds.
            val shift = substitutionTable[chars[0].code and 0xff]
            val mixed = keyBits xor seed
            // Bytes at even positions use the low byte of keyBits XOR seed, and odd positions use
            // the next byte; subtracting shift can go negative, so 256 is added. For example, 10 -
            // 30 = -20 becomes 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key rotates right by 3 within 8 bits and is then XORed with the
                    // character just decoded, so each key depends on all earlier output at the
                    // same parity. For example, 0x10 rotates to 0x02 before the XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Stored in the cache, so later calls for the same slot skip the work whatever keyBits
            // they pass.
            decodedStrings[slot] = String(chars).intern()
        }
        return decodedStrings[slot]!!
    }

}
