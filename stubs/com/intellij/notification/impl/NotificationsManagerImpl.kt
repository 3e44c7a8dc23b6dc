// Stand-in for the host platform's notification manager: the mark on a notification's balloon content.
package com.intellij.notification.impl

import com.intellij.openapi.util.Key

open class NotificationsManagerImpl {
    companion object {
        @JvmField
        val NOTIFICATION_BALLOON_FLAG = Key<Boolean>("NotificationsManagerImpl.balloon")
    }
}
