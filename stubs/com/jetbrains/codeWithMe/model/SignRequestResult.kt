// Stand-in for the rd protocol model of the client's answer to a sign request.
package com.jetbrains.codeWithMe.model

sealed class SignRequestResult
