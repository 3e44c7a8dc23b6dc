/*
 * Adapts a protocol frame description into a CefFrame that carries the same identifier.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import org.cef.browser.CefFrame

fun RdCefFrame.fromModel(): CefFrame = object : CefFrame {
  override val identifier = this@fromModel.identifier
}
