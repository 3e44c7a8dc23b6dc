/*
 * Sends a platform notification to the client over the session's protocol.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.jetbrains.rd.ide.model.NotificationModel
import com.jetbrains.rd.ide.model.notificationsModel
import com.jetbrains.rdserver.core.protocol

/** Shows [notification] on the client of [session]. */
internal fun notifyClient(notification: Notification, session: ClientSession) {
  // A project session goes through its app session. Any other session must itself be an app
  // session, or the cast throws.
  val appSession = if (session is ClientProjectSession) session.appSession else session as ClientAppSession
  // Only the group id, title and content are sent.
  appSession.protocol.notificationsModel.notification.fire(NotificationModel(notification.groupId, notification.title, notification.content))
}
