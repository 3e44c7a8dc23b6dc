// Stand-in for the generated model of the notifications that the server shows on a client.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

class NotificationsModel {
    val notification = Signal<NotificationModel>()
}

data class NotificationModel(val groupId: String, val title: String, val content: String)

val IProtocol.notificationsModel: NotificationsModel
    get() = getOrCreateExtension(NotificationsModel::class) { NotificationsModel() }
