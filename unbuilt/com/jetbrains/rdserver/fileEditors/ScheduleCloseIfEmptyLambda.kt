package com.jetbrains.rdserver.fileEditors

private class ScheduleCloseIfEmptyLambda(private val composite: com.intellij.openapi.fileEditor.impl.EditorComposite,
                                          private val manager: GuestFileEditorManager)
{
  suspend operator fun invoke() {
    // Close the file once no editor provider is left in the composite
    if (composite.providerSequence.none()) {
      manager.closeFile(composite.file,true)
    }
  }
}
