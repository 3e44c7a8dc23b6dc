/*
 * Builds element info for a documentation target that is already resolved, from the target's
 * computed presentation.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.jetbrains.rd.ide.model.QuickDocElementInfo

import kotlinx.coroutines.CoroutineScope

internal class GetQuickDocSessionInfoTask(
  private val host: BackendEditorMouseHoverPopupHost,
  private val targetPointer: Pointer<out DocumentationTarget>,
  private val target: DocumentationTarget
) {
  /**
   * Computes the presentation first, then hands the pointer, the presentation and the caller's
   * scope to the host.
   */
  suspend operator fun invoke(scope: CoroutineScope): QuickDocElementInfo {
    return host.computeQuickDocElementInfo(scope, targetPointer, target.computePresentation())
  }
}
