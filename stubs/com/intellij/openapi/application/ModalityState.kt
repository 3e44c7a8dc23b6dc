// Stand-in for the host platform's modality of UI tasks, carried in a coroutine context; with no modal dialogs here, the current one is non-modal.
package com.intellij.openapi.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor() : AbstractCoroutineContextElement(ModalityState) {
    companion object Key : CoroutineContext.Key<ModalityState> {
        private val ANY = ModalityState()
        private val NON_MODAL = ModalityState()

        @JvmStatic
        fun any(): ModalityState = ANY

        @JvmStatic
        fun current(): ModalityState = NON_MODAL
    }
}

fun ModalityState.asContextElement(): CoroutineContext = this
