/*
 * Captures one node-changed event and later forwards the node, its leaf flag and its children to
 * the binding's background handler.
 */
package com.jetbrains.rdserver.projectView

internal class TreeNodesChangedTask(
  private val binding: BackendProjectViewPaneBinding,
  private val node: Any?,
  private val isLeaf: Boolean,
  private val children: List<BackendProjectViewPaneBinding.ChildInfo>,
) {
  suspend fun invoke() {
    binding.treeNodesChangedBackground(node, isLeaf, children)
  }
}
