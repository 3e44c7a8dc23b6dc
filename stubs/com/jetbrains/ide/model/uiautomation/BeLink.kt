// Stand-in for the generated model of a link: opens its href, or runs its click action on the server.
package com.jetbrains.ide.model.uiautomation

class BeLink(val text: String, val href: String?, val onClick: (() -> Unit)?) : BeControl()
