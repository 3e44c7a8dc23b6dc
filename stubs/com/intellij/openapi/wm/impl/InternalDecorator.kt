// Stand-in for the host platform's panel that frames a tool window's component.
package com.intellij.openapi.wm.impl

import javax.swing.JPanel

abstract class InternalDecorator : JPanel()
