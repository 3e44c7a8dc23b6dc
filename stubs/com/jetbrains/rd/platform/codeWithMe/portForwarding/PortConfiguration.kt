// Stand-in for the platform's kinds of port configuration, with the predicates that tell them apart.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

abstract class PortConfiguration {
    /** A TCP port forwarded for all clients. */
    abstract class TcpForwarding(val type: PortDirectionType) : PortConfiguration()

    /** A TCP port forwarded for one client session. */
    abstract class PerClientTcpForwarding(type: PortDirectionType) : TcpForwarding(type)

    class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

@get:JvmName("isGlobalForwardedPortProperty")
val PortConfiguration.isGlobalForwardedPort: Boolean
    get() = this is PortConfiguration.TcpForwarding && this !is PortConfiguration.PerClientTcpForwarding

@get:JvmName("isPerClientDirectForwardedPortProperty")
val PortConfiguration.isPerClientDirectForwardedPort: Boolean
    get() = this is PortConfiguration.PerClientTcpForwarding && type == PortDirectionType.DIRECT

@get:JvmName("isPerClientReversedForwardedPortProperty")
val PortConfiguration.isPerClientReversedForwardedPort: Boolean
    get() = this is PortConfiguration.PerClientTcpForwarding && type == PortDirectionType.REVERSED

@get:JvmName("isExposedPortProperty")
val PortConfiguration.isExposedPort: Boolean
    get() = this is PortConfiguration.UrlExposure

fun PortConfiguration.isGlobalForwardedPort(): Boolean = isGlobalForwardedPort
fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = isPerClientDirectForwardedPort
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = isPerClientReversedForwardedPort
fun PortConfiguration.isExposedPort(): Boolean = isExposedPort

@JvmName("isGlobalForwardedPortOf")
fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = configuration.isGlobalForwardedPort
@JvmName("isPerClientDirectForwardedPortOf")
fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean = configuration.isPerClientDirectForwardedPort
@JvmName("isPerClientReversedForwardedPortOf")
fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration.isPerClientReversedForwardedPort
@JvmName("isExposedPortOf")
fun isExposedPort(configuration: PortConfiguration): Boolean = configuration.isExposedPort
