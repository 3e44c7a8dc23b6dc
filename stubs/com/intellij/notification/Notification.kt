// Stand-in for the host platform's notification.
package com.intellij.notification

class Notification(val groupId: String, val title: String, val content: String)
