/*
 * Hands out per-session numeric ids for files, keeping one table per client session and guarding
 * it with one lock.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import java.util.WeakHashMap

/**
 * Weak keys let a session's table go once nothing else holds the session; the inner map holds its
 * files strongly.
 */
private val fileIds = WeakHashMap<ClientAppSession, HashMap<VirtualFile, RdFileId>>()

/** The id under which the client of [session] knows this file; a file gets its id on first use. */
fun VirtualFile.bind(session: ClientAppSession): RdFileId = synchronized(fileIds) {
    val ids = fileIds.getOrPut(session) { HashMap() }
    // Ids count up from one in insertion order. The first new file gets size 0 + 1 = 1 and the
    // next gets 2; a file seen before keeps its id.
    ids.getOrPut(this) { RdFileId(ids.size + 1) }
}
