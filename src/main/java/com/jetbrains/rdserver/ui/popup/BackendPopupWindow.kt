package com.jetbrains.rdserver.ui.popup

import java.awt.Window
import javax.swing.JWindow

/** The window that stands on the server for a focusable popup that a client shows, owned by its owner's window. */
class BackendPopupWindow(owner: Window?) : JWindow(owner)
