// Stand-in for the host platform's (obfuscated) connection status codes that ConnectionStatusMappings reads.
package com.intellij.platform.split.connection

class W {
    enum class Y {
        ACCEPTED, USER_DECLINED, DECLINED, GUEST_LIMIT_REACHED, JOIN_PIN, SESSION_TOKEN, PASSWORD_REQUIRED,
        INTERNAL_ERROR, WIRE_EXIST, CURRENT_CONFIRMED_FRAME_ACK, TRANSPORT_ACCEPTANCE, TRANSPORT_INDEX, FORCE_TERMINATE_WIRE
    }
}
