/*
 * Fetches the protocol registered as a service of a client app session and throws when none is
 * registered; protocolOf offers the same value to Java.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol

/** The protocol of the client's connection, which the connection registers with its session. */
val ClientAppSession.protocol: IProtocol
    get() = getService(IProtocol::class.java)!!

@JvmName("protocolOf")
fun ClientAppSession.getProtocol(): IProtocol = protocol
