/*
 * Holds default port specs; the unattended host gets a fixed number.
 */
package com.jetbrains.rdserver.ports

import com.jetbrains.rdserver.network.PortNumber

typealias PortSpec = com.jetbrains.rdserver.network.PortSpec

object DefaultPorts {
    val UNATTENDED_HOST: PortSpec = PortNumber(5995)
}
