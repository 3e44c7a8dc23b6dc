/*
 * Wraps one call to GuestFileEditorManager.openImpl in a suspendable callable object. Every
 * argument is captured at construction, so the open can run later on whichever coroutine invokes
 * it.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private class OpenFileAsyncCompositeLambda(private val manager: GuestFileEditorManager,
                                           private val file: VirtualFile,
                                           private val options: FileEditorOpenOptions,
                                           private val publisher: GuestFileEditorManagerListener,
                                           private val project: Project,
                                           private val sharedFileEditorManager: FileEditorManagerEx,
                                           private val providers: kotlin.collections.List<FileEditorProvider>,
                                           private val isRequestedFromFrontend: Boolean)
{
  /**
   * Passes the captured values on unchanged and in constructor order. The returned composite is
   * whatever openImpl produces, with no extra handling here.
   */
  suspend operator fun invoke(): com.intellij.openapi.fileEditor.FileEditorComposite {
    return manager.openImpl(file,options,publisher,project,sharedFileEditorManager,providers,isRequestedFromFrontend)
  }
}
