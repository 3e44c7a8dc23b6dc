/*
 * Restarts the binding's syncing from a captured root.
 */
package com.jetbrains.rdserver.projectView

internal class TreeStructureChangedTask(
  private val binding: BackendProjectViewPaneBinding,
  private val root: Any?,
) {
  suspend fun invoke() {
    // A null root throws here before any syncing starts.
    binding.startSyncingSuspending(root!!)
  }
}
