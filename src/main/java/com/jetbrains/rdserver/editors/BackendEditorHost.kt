/*
 * Ties an editor to the text control id that clients use for it by storing a Synchronizer in the
 * editor's user data; lookups read it back and yield null for editors that were never bound.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

/** Knows under which text control id the clients show an editor. */
class BackendEditorHost {
    class Synchronizer(val editor: Editor, val textControlId: TextControlId?)

    companion object {
        private val SYNCHRONIZER = Key<Synchronizer>("BackendEditorHost.synchronizer")

        /**
         * Binding again replaces the earlier Synchronizer, because the same key is reused.
         */
        fun bind(editor: Editor, textControlId: TextControlId): Synchronizer =
            Synchronizer(editor, textControlId).also { editor.putUserData(SYNCHRONIZER, it) }

        fun getSynchronizer(editor: Editor): Synchronizer? = editor.getUserData(SYNCHRONIZER)

        fun getTextControlId(editor: Editor): TextControlId? = getSynchronizer(editor)?.textControlId
    }
}

val Editor.textControlId: TextControlId?
    get() = BackendEditorHost.getTextControlId(this)
