/*
 * Checks that RemoteModCommandExecutor refuses a guest's commands that the guest may not run, and
 * runs the same commands for the controller. Two sessions are registered under one lifetime, and
 * each call runs inside ClientId.withClientId, so the executor sees which client is current. A
 * composite command is judged part by part, and one refused part makes the whole result an Error.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RemoteModCommandExecutorTest {
  /**
   * Owns the sessions added in the test; terminating it in disconnect removes them, so each test
   * starts without these clients.
   */
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun disconnect() = lifetime.terminate()

  @Test
  fun `a guest's command it can't run becomes the error, composites part by part, and the controller's run as given`() {
    ClientSessionsManager.addSession(lifetime, ClientAppSession(clientId = ClientId("guest")))
    ClientSessionsManager.addSession(lifetime, ClientAppSession(isController = true, clientId = ClientId("controller")))
    val executor = RemoteModCommandExecutor()
    val context = ActionContext()
    val allowed = ModCompositeCommand(listOf(ModNavigate(), ModUpdateFileText(), ModShowConflicts()))
    val success = ModCommandExecutor.Result.SUCCESS

    ClientId.withClientId(ClientId("guest")) {
      assertTrue(executor.executeInBatch(context, ModUpdateSystemOptions()) is ModCommandExecutor.Error)
      // ModNavigate alone is allowed, yet the composite still fails because ModUpdateSystemOptions
      // inside it is refused.
      assertTrue(executor.executeInBatch(context, ModCompositeCommand(listOf(ModNavigate(), ModUpdateSystemOptions()))) is ModCommandExecutor.Error)
      assertEquals(success, executor.executeInBatch(context, allowed))
    }
    ClientId.withClientId(ClientId("controller")) {
      // The command refused for the guest succeeds here, so the outcome depends on the current
      // client's session and not on the command alone.
      assertEquals(success, executor.executeInBatch(context, ModUpdateSystemOptions()))
    }
  }
}
