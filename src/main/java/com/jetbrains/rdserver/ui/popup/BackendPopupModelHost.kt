/*
 * Gives each client session one popup host model, created in the session's protocol on first use.
 * Also provides a helper that waits for one entry of a reactive map to be removed.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.BePopupHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.core.protocol

/** A client's popups and balloons: the popup host model in the client's protocol. Balloons live in lifetimes nested in the host's. */
class BackendPopupModelHost(session: ClientAppSession) : Disposable {
    /**
     * Created once per protocol and reused after that.
     */
    val uiModel: BePopupHostModel = session.protocol.getOrCreateExtension(BePopupHostModel::class) { BePopupHostModel() }

    override fun dispose() {}

    companion object {
        fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.getService(BackendPopupModelHost::class.java)!!
    }
}

/** Runs [handler] once, when the entry under [key] leaves the map while [lifetime] is alive; the handler runs at once, whatever the [modality]. */
internal fun <K : Any, V : Any> ViewableMap<K, V>.adviseRemoveItem(lifetime: Lifetime, key: K, modality: ModalityState, handler: () -> Unit) {
    val removal = lifetime.createNested()
    adviseAddRemove(removal) { kind, removedKey, _ ->
        if (kind == AddRemove.Remove && removedKey == key) {
            // The nested lifetime ends before the handler runs, so the subscription stops and a
            // later removal of the same key does not call the handler again. Ending the outer
            // lifetime first also drops the subscription.
            removal.terminate()
            handler()
        }
    }
}
