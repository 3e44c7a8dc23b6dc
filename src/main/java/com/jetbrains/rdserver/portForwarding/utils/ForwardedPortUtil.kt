/*
 * Separates platform forwards from user ones, going only by whether the port's configuration
 * counts as global.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort

object ForwardedPortUtil {
    /** A port forwarded for all clients, for the platform's own needs, rather than by a user of a client. */
    fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.configuration.isGlobalForwardedPort
}
