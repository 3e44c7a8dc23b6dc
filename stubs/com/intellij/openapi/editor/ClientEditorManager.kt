// Stand-in for the host platform's per-client editor manager: the client an editor was opened for, kept in its user data.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.util.Key

class ClientEditorManager {
    companion object {
        @JvmField
        val CLIENT_ID = Key<ClientId>("ClientEditorManager.clientId")

        @JvmStatic
        fun getClientId(editor: Editor): ClientId? = editor.getUserData(CLIENT_ID)
    }
}
