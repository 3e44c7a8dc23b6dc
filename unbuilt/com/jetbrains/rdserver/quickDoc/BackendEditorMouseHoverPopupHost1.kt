/*
 * Registers two protocol handlers on the quick-doc host model, one that opens a quick-doc session
 * and one that computes a hover tooltip. Each handler resolves the remote editor and its PSI file,
 * then runs the computation as a non-blocking read action. The read action waits for committed
 * documents and smart mode, and is dropped when the request lifetime ends or the file becomes
 * invalid. The result is set on an RdTask from the UI thread, and the handler returns that task
 * right away.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.HoverTooltip
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost

internal class BackendEditorMouseHoverPopupHost1(
  private val host: BackendEditorMouseHoverPopupHost
) {

  /**
   * Must run before clients send requests, since the handlers exist only after these set calls.
   */
  suspend operator fun invoke() {
    val quickDocHostModel = host.session.protocolModel.quickDocHostModel
    quickDocHostModel.startQuickDocSession.set { lifetime, request ->
      val (textControlId, offset) = request
      // Returned still pending; the UI-thread callback below sets its value.
      val task = RdTask<QuickDocSession?>()

      // Requests for editors this host doesn't own, or without a PSI file, get an empty result.
      val editor = BackendEditorHost.getInstance(host.session.appSession).tryGetOwnRemoteEditor(textControlId) ?: return@set RdTask.fromResult(null)
      val file = PsiDocumentManager.getInstance(host.project).getPsiFile(editor.document) ?: return@set RdTask.fromResult(null)

      // Computes the session under read access; the elapsed time in nanoseconds is logged after a
      // decoded prefix.
      val readAction = ReadAction.nonBlocking<QuickDocSession?> {
        val start = System.nanoTime()
        val session = host.getQuickDocSession(editor, textControlId, offset)
        com.jetbrains.rdserver.quickDoc.logger.debug(
          BackendEditorMouseHoverPopupHostDecoder.decodeString(1270145389, -1270138013, -1270145155) + (System.nanoTime() - start))
        session
      }.withDocumentsCommitted(host.project)
        .expireWith(lifetime.createNestedDisposable())
        .expireWhen { !file.isValid }
        .inSmartMode(host.project)

      // Delivers the result with the default modality state, while the read action itself runs on
      // the application executor pool.
      readAction.finishOnUiThread(ModalityState.defaultModalityState()) { result ->
        task.set(result)
      }.submit(AppExecutorUtil.getAppExecutorService())

      // The handler returns the pending task immediately.
      task
    }

    // The same flow as above, with the result here being a hover tooltip for the request's editor
    // and offset.
    quickDocHostModel.calcHoverTooltip.set(null) { lifetime, request ->
      val task = RdTask<HoverTooltip?>()

      // Requests for editors this host doesn't own, or without a PSI file, get an empty result.
      val editor = BackendEditorHost.getInstance(host.session.appSession).tryGetOwnRemoteEditor(request.editorId) ?: return@set RdTask.fromResult(null)
      val file = PsiDocumentManager.getInstance(host.project).getPsiFile(editor.document) ?: return@set RdTask.fromResult(null)

      val anchor = request.offset
      // Unlike the session handler, this also passes the resolved PSI file to the host.
      val readAction = ReadAction.nonBlocking<HoverTooltip?> {
            val start = System.nanoTime()
            val tooltip = host.getHoverTooltip(editor, file, anchor)
            com.jetbrains.rdserver.quickDoc.logger.debug(
              BackendEditorMouseHoverPopupHostDecoder.decodeString(1812112667, 1812128814, -1812112632) + (System.nanoTime() - start))
            tooltip
          }.withDocumentsCommitted(host.project)
            .expireWith(lifetime.createNestedDisposable())
            .expireWhen { !file.isValid }
            .inSmartMode(host.project)

      readAction.finishOnUiThread(ModalityState.defaultModalityState()) { result ->
        task.set(result)
      }.submit(AppExecutorUtil.getAppExecutorService())

      // Pending until the UI-thread callback sets the tooltip.
      task
    }
  }


}
