// Stand-in for the platform's result of a request to forward a port.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

sealed class PortForwardingResult {
    class Success(val port: ForwardedPort) : PortForwardingResult()

    sealed class Error : PortForwardingResult() {
        val message: String get() = toString()
    }

    data class PortAlreadyForwarded(val portNumber: Int) : Error()
    data class PortOutOfValidRange(val portNumber: Int, val validRange: IntRange) : Error()
    data class CyclicForwardingError(val portNumber: Int) : Error()
    data class DeclinedByUsers(val portNumber: Int) : Error()
}
