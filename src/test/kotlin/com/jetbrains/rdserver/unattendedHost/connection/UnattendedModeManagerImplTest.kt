/*
 * Checks toBooleanWithNumerics: "true" and "false" in any letter case, and integers, read as
 * booleans; any other text, including an empty string, and null read as null.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UnattendedModeManagerImplTest {
    @Test
    fun `reads true, false and numbers as booleans, anything else as null`() {
        val values = listOf("true", "FALSE", "1", "0", "-2", "yes", "", null)
        // "-2" reads as true, so any nonzero integer counts as true and only zero as false.
        assertEquals(listOf(true, false, true, false, true, null, null, null), values.map { UnattendedModeManagerImpl.toBooleanWithNumerics(it) })
    }
}
