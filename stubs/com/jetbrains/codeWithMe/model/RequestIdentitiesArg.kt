// Stand-in for the rd protocol model of a request for the client's SSH identities.
package com.jetbrains.codeWithMe.model

class RequestIdentitiesArg(val requesterProcessInfo: String?)
