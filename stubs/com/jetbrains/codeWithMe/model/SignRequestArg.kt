// Stand-in for the rd protocol model of a request that the client's SSH agent sign data.
package com.jetbrains.codeWithMe.model

class SignRequestArg(
  val keyBlob: ByteArray,
  val dataToSign: ByteArray,
  val flags: UInt,
  val requesterProcessInfo: String?,
)
