package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.impl.InternalDecorator

/** The frame of a client's tool window: it holds the tool window's component. */
class BackendToolwindowHeaderDecorator(toolWindow: BackendToolWindow) : InternalDecorator()
