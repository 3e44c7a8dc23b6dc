/*
 * Resolves a documentation link for a target, running the work with the current client's ID
 * installed in the coroutine context.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.jetbrains.rd.ide.model.QuickDocElementInfo

import kotlinx.coroutines.withContext

internal class GetQuickDocSessionClientTask(
  private val targetPointer: Pointer<out DocumentationTarget>,
  private val url : String,
  private val host: BackendEditorMouseHoverPopupHost
) {
  /**
   * Captures ClientId.current when called and passes the resulting coroutine scope to the link
   * task, which returns null for links that are not internal requests.
   */
  suspend operator fun invoke(): QuickDocElementInfo? = withContext(ClientId.current.asContextElement()) {
    GetQuickDocSessionLinkTask(targetPointer, url, host).invoke(this)
  }
}
