// Stand-in for the platform's suggestion to forward a port that a server process listens on.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

class Suggestion(val suggestedHostPort: Int)
