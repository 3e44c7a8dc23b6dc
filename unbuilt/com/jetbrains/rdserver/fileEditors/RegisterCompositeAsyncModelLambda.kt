/*
 * Holds one file and returns it unchanged when invoked, as a suspendable value.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.vfs.VirtualFile

private class RegisterCompositeAsyncModelLambda(private val file: VirtualFile)
{


  suspend operator fun invoke(): VirtualFile {
    return file
  }
}
