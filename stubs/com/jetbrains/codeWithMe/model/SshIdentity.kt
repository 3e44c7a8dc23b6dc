// Stand-in for the rd protocol model of an SSH identity that the client's agent holds.
package com.jetbrains.codeWithMe.model

@Suppress("ArrayInDataClass")
data class SshIdentity(val keyBlob: ByteArray, val comment: ByteArray)
