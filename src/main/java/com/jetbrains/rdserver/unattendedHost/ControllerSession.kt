/*
 * Finds the controlling client among all app sessions; with several, the first one found wins.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager

/** The session of the client that controls the host, if one is connected. */
fun getControllerSessionOrNull(application: Application): ClientAppSession? =
    ClientSessionsManager.getAppSessions().firstOrNull { it.isController }

/**
 * Throws an IllegalStateException when no controller is connected.
 */
fun getControllerSession(application: Application): ClientAppSession =
    getControllerSessionOrNull(application) ?: error("No controller client is connected")
