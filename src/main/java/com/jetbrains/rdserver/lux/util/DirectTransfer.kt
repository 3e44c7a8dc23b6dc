package com.jetbrains.rdserver.lux.util

import com.intellij.ui.RemoteTransferUIManager
import java.awt.Component
import javax.swing.JComponent

/** Whether the component is in a part of the UI that goes to the client directly, as pixels: it or a parent may not become a Be control. */
val Component.isUnderDirectTransfer: Boolean
    get() = generateSequence(this) { it.parent }.any { it is JComponent && RemoteTransferUIManager.isBeControlizationForbiddenInLux(it) }
