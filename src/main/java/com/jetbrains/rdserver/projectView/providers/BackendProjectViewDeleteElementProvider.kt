package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider

/** The delete provider of the files and directories selected in a client's project view. */
object BackendProjectViewDeleteElementProvider : DeleteProvider
