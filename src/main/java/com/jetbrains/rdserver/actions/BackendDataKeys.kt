/*
 * Declares the data keys under which action code receives a client's project session and that
 * client's project view selection.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection

/** Data that comes with an action a client invokes. */
object BackendDataKeys {
    val PROJECT_SESSION = DataKey<ClientProjectSession>("BackendDataKeys.PROJECT_SESSION")
    /**
     * Readers get nodes through getNodes, which keeps only the asking session's project.
     */
    val PROJECT_VIEW_SELECTION = DataKey<BackendProjectViewSelection>("BackendDataKeys.PROJECT_VIEW_SELECTION")
}
