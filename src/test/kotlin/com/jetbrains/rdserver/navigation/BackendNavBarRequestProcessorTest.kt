/*
 * Checks that the navigation bar request processor carries out an empty request without error and
 * reports the expected description.
 */
package com.jetbrains.rdserver.navigation

import com.jetbrains.rd.ide.model.RdNavigationBarRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.requests.RequestExecutionContext
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendNavBarRequestProcessorTest {
  @Test
  fun `a navigation bar request is carried out with nothing to do, and the processor describes itself`() = runBlocking {
    val processor = BackendNavBarRequestProcessor()
    // The context, change scope and request are all default-built; execute must return normally.
    processor.execute(RequestExecutionContext(), ChangeScope(), RdNavigationBarRequest())
    assertEquals("", processor.getDescription())
  }
}
