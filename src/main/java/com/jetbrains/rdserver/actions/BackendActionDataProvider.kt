/*
 * A single hook through which the server fills a data sink, reading from a snapshot, for an action
 * that a client invoked.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot

/** Puts the data that a client's action works on into the sink, from what the client sent with it. */
interface BackendActionDataProvider {
    fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)
}
