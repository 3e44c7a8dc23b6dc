/*
 * Turns a documentation link into element info when the link resolves to another documentation
 * target.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.impl.InternalLinkResult
import com.intellij.platform.backend.documentation.impl.handleLink
import com.jetbrains.rd.ide.model.QuickDocElementInfo

import kotlinx.coroutines.CoroutineScope

internal class GetQuickDocSessionLinkTask(
  private val targetPointer: Pointer<out DocumentationTarget>,
  private val url : String,
  private val host: BackendEditorMouseHoverPopupHost
) {
  /**
   * Only an InternalLinkResult.Request produces info, built from the request's own target pointer
   * and presentation rather than the original target; any other link result gives null.
   */
  suspend operator fun invoke(scope: CoroutineScope): QuickDocElementInfo? {
    when (val linkResult = handleLink(targetPointer, url)) {
      is InternalLinkResult.Request -> return host.computeQuickDocElementInfo(scope, linkResult.request.targetPointer, linkResult.request.presentation)
      else -> return null
    }
  }
}
