/*
 * Checks that GuestNotificationRouter sends a notification raised under a remote client's ClientId
 * to that client, and returns false for the local session, which tells the caller to show the
 * notification locally. The guest has an app session carrying a Protocol and a project session for
 * project. The client side is played by advising the protocol's notification signal and collecting
 * everything it receives into shown, so the test can compare what arrived and in what order.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rd.ide.model.NotificationModel
import com.jetbrains.rd.ide.model.notificationsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GuestNotificationRouterTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun disconnect() = lifetime.terminate()

  @Test
  fun `a remote session's notification goes to its client, by project or application, and a local one's stays local`() {
    ApplicationManager.setApplication(Application())
    val project = Project()
    val protocol = Protocol()
    val guest = ClientAppSession(clientId = ClientId("guest")).apply { registerService(IProtocol::class.java, protocol) }
    ClientSessionsManager.addSession(lifetime, guest)
    // Gives the guest a session for project as well, so the project-scoped notification below has
    // a client to reach.
    ClientSessionsManager.addSession(lifetime, ClientProjectSession(project, guest).apply { registerService(ProjectModel::class.java, ProjectModel()) })
    ClientSessionsManager.addSession(lifetime, ClientAppSession(clientId = ClientId.localId, isLocal = true))
    // The client's part: it shows what it is sent.
    val shown = ArrayList<NotificationModel>()
    protocol.notificationsModel.notification.advise(lifetime) { shown += it }
    val router = GuestNotificationRouter()

    ClientId.withClientId(ClientId("guest")) {
      // A null project still routes, and returns true, through the guest's application session.
      assertTrue(router.routeNotification(Notification("g", "app", "a"), null))
      assertTrue(router.routeNotification(Notification("g", "project", "p"), project))
    }
    // Outside withClientId the current client is the local one, so the router returns false and
    // sends nothing.
    assertFalse(router.routeNotification(Notification("g", "local", "l"), project))
    // Only the two guest notifications arrive, in the order sent, each carrying the same group,
    // title and content as its Notification.
    assertEquals(listOf(NotificationModel("g", "app", "a"), NotificationModel("g", "project", "p")), shown)
  }
}
