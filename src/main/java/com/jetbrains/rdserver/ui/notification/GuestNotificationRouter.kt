/*
 * Routes each notification by client session, declining it for a local session and sending it to a
 * remote one.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.notification.Notification
import com.intellij.notification.NotificationRouter
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.util.application

internal class GuestNotificationRouter : NotificationRouter {
  override fun routeNotification(notification: Notification, project: Project?): Boolean {
    // Prefer the project's session, fall back to the application's one
    val session = project?.let { ClientSessionsUtil.getCurrentSession(it) }
                  ?: ClientSessionsUtil.getCurrentSession(application) as ClientSession
    // A local session yields false, so this router leaves the notification unrouted.
    if (session.isLocal) {
      return false
    }
    else {
      // After the notification is passed to notifyClient for this remote session, returning true
      // reports it as routed.
      notifyClient(notification, session)
      return true
    }
  }
}
