// Stand-in for the rd protocol model of a sign request the client refused or failed.
package com.jetbrains.codeWithMe.model

class FailureSignRequestResult : SignRequestResult()
