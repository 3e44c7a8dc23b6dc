// Stand-in for the host platform's text that a component shows while it is empty.
package com.intellij.util.ui

class StatusText(var text: String = "")
