// Stand-in for the platform's message bundle of the split mode: holds no messages, so a message is its key.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
    /**
     * Gives the key and drops params; the platform's bundle looks up the message.
     */
    fun message(key: String, vararg params: Any): String = key
}
