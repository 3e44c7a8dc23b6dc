/*
 * Closes the composite's file through the manager. The cast throws ClassCastException unless the
 * composite is an EditorComposite.
 */
package com.jetbrains.rdserver.fileEditors

private class PostProcessLambda(private val manager: GuestFileEditorManager,
                                private val composite: com.intellij.openapi.fileEditor.FileEditorComposite)
{


  suspend operator fun invoke() {
    manager.closeFile((composite as com.intellij.openapi.fileEditor.impl.EditorComposite).file,true)
  }
}
