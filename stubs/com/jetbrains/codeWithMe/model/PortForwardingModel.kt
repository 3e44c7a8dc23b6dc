// Stand-in for the generated port-forwarding protocol model that the server and the client share.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

class PortForwardingModel {
    /** Asked of the client before a client port is forwarded to the server; the client answers whether it agrees. */
    val askReverseForwardingConfirmation = RdCall<Int, Boolean>()

    /** Fired to the client to open a URL in its browser. */
    val openUrlInBrowser = Signal<String>()
}

val IProtocol.portForwardingModel: PortForwardingModel
    get() = getOrCreateExtension(PortForwardingModel::class) { PortForwardingModel() }

@JvmName("portForwardingModelOf")
fun getPortForwardingModel(protocol: IProtocol): PortForwardingModel = protocol.portForwardingModel
