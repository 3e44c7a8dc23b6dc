// Stand-in for the platform's presentation of a forwarded port.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import javax.swing.Icon

class PortPresentation(
    var name: String? = null,
    var description: String? = null,
    var tooltip: String? = null,
    var icon: Icon? = null,
)
