package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.client.ClientAppSession
import java.awt.Window

/** A window streamed to a client: the window, and the client's session while it has one. */
class LuxComponentAdapter(val window: Window, val session: ClientAppSession?)
