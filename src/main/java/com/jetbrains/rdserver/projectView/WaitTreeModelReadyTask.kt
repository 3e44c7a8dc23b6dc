/*
 * Defines a suspending task that takes a coroutine scope and returns at once.
 */
package com.jetbrains.rdserver.projectView

import kotlinx.coroutines.CoroutineScope

internal class WaitTreeModelReadyTask {
  suspend fun invoke(scope: CoroutineScope) {
  }
}
