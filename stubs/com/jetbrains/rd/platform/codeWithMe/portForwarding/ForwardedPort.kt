// Stand-in for the platform's forwarded port: a port number on one side and its counterpart on the other.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

interface ForwardedPort {
    val targetPortNumber: Int
    val counterpartPortNumber: Int?
    val labels: Set<String>
    val configuration: PortConfiguration
    val presentation: PortPresentation
}
