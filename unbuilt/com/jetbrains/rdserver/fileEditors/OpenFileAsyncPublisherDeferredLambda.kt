/*
 * When invoked, fetches the synchronous publisher for GuestFileEditorManagerListener.TOPIC from
 * the project's message bus.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.project.Project

private class OpenFileAsyncPublisherDeferredLambda(private val project: Project)
{


  suspend operator fun invoke(): GuestFileEditorManagerListener {
    return project.messageBus.syncPublisher(GuestFileEditorManagerListener.TOPIC)
  }
}
