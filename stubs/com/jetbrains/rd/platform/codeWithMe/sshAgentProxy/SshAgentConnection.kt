// Stand-in for the rd platform's SSH agent connection: each call runs the handler the client's side set, or fails when none is set.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshIdentity

class SshAgentConnection {
  var requestIdentitiesHandler: ((RequestIdentitiesArg) -> List<SshIdentity>)? = null
  var signHandler: ((SignRequestArg) -> SignRequestResult)? = null

  fun requestIdentities(arg: RequestIdentitiesArg): List<SshIdentity> =
    (requestIdentitiesHandler ?: error("The client set no handler for identity requests"))(arg)

  fun sign(arg: SignRequestArg): SignRequestResult = (signHandler ?: error("The client set no handler for sign requests"))(arg)
}
