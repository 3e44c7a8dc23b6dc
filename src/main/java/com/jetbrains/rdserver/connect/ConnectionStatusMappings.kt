/*
 * Builds a fixed table that maps each W.Y value's ordinal to a numeric status code, so a code can
 * be read by array index instead of a when-expression.
 */
package com.jetbrains.rdserver.connect

import com.intellij.platform.split.connection.W

class ConnectionStatusMappings {
    companion object {
        /**
         * JvmField exposes the table to Java callers as a plain static field, with no getter.
         */
        @JvmField
        val statusCodes = IntArray(W.Y.values().size).apply {
            this[W.Y.ACCEPTED.ordinal] = 1
            this[W.Y.USER_DECLINED.ordinal] = 2
            this[W.Y.DECLINED.ordinal] = 3
            this[W.Y.GUEST_LIMIT_REACHED.ordinal] = 4
            this[W.Y.JOIN_PIN.ordinal] = 5
            this[W.Y.SESSION_TOKEN.ordinal] = 6
            this[W.Y.PASSWORD_REQUIRED.ordinal] = 7
            this[W.Y.INTERNAL_ERROR.ordinal] = 8
            this[W.Y.WIRE_EXIST.ordinal] = 9
            this[W.Y.CURRENT_CONFIRMED_FRAME_ACK.ordinal] = 10
            this[W.Y.TRANSPORT_ACCEPTANCE.ordinal] = 11
            this[W.Y.TRANSPORT_INDEX.ordinal] = 12
            this[W.Y.FORCE_TERMINATE_WIRE.ordinal] = 13
        }
    }
}
