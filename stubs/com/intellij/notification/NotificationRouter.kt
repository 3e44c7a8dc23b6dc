// Stand-in for the host platform's router of notifications: answers true when it has delivered one itself.
package com.intellij.notification

import com.intellij.openapi.project.Project

interface NotificationRouter {
    fun routeNotification(notification: Notification, project: Project?): Boolean
}
