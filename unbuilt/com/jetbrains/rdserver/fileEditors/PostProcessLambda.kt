package com.jetbrains.rdserver.fileEditors

private class PostProcessLambda(private val manager: GuestFileEditorManager,
                                private val thisPostProcess: com.intellij.openapi.fileEditor.FileEditorComposite)
{


  suspend operator fun invoke() {
    manager.closeFile((thisPostProcess as com.intellij.openapi.fileEditor.impl.EditorComposite).file,true)
  }
}
