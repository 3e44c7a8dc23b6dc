/*
 * Offers a context action that forwards a suggested port and then opens it in a browser. It reads
 * the suggestion from the event's data context and hands forwarding to ForwardPortAction and
 * browsing to OpenInBrowserAction. Both methods first require
 * OpenInBrowserAction.actionTimestamps() to be non-null.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rdserver.actions.ActionTimestamp

internal class ForwardPortAndOpenInBrowserAction : DumbAwareAction() {private companion object {
internal val messageKey: String = ""}
    /**
     * Update runs on the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
    
    
    /**
     * The action is hidden once the suggested host port is already forwarded. With no timestamps
     * or no suggestion, the presentation is left unchanged.
     */
    override fun update(e: AnActionEvent) {
        val actionTimestampArray: Array<ActionTimestamp<*>> = OpenInBrowserAction.actionTimestamps() ?: return
        val suggestion = e.dataContext.getData(PortForwardingDataKeys.SUGGESTION) ?: return
        val isForwarded = ForwardPortAction.isPortForwarded(suggestion.suggestedHostPort)
        e.getPresentation().setVisible(!isForwarded)
        e.getPresentation().setText(PlatformSplitBundle.message(messageKey))
    }
    
    
    /**
     * A missing suggestion or project, or a null result from forwarding, ends the action silently.
     */
    override fun actionPerformed(e: AnActionEvent) {
        val actionTimestampArray: Array<ActionTimestamp<*>> = OpenInBrowserAction.actionTimestamps() ?: return
        val suggestion = e.dataContext.getData(PortForwardingDataKeys.SUGGESTION) ?: return
        val project = e.getProject() ?: return
        val forwardedPort = ForwardPortAction.forwardPortForSuggestion(suggestion, project) ?: return
        // The browser opens in a later invocation on the application's event queue, only after
        // forwarding has returned a port.
        getApplication().invokeLater(
            Runnable { OpenInBrowserAction.openInBrowser(forwardedPort) }
        )
    }
}
