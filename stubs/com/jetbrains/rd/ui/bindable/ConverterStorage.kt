// Stand-in for the rd UI binding's storage of a client's components: each component that a Be control stands for, under the control's data id, while its lifetime lasts.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConverterStorage {
    private val components = ConcurrentHashMap<Int, Component>()

    /** Keeps [component] under [model]'s data id, which it gives the model when it has none yet. */
    fun storeComponent(component: Component, model: BeControl, lifetime: Lifetime) {
        val id = model.dataId.valueOrNull ?: nextId.incrementAndGet().also { model.dataId.set(it) }
        components[id] = component
        lifetime.onTermination { components.remove(id, component) }
    }

    fun tryGetComponentByDataId(id: Int): Component? = components[id]

    companion object {
        private val nextId = AtomicInteger()

        fun getInstance(session: ClientAppSession): ConverterStorage = synchronized(session) {
            session.getService(ConverterStorage::class.java) ?: ConverterStorage().also { session.registerService(ConverterStorage::class.java, it) }
        }

        /** The data id under which [session]'s client knows [component], if it does. */
        fun getComponentId(component: Component?, session: ClientAppSession): Int? =
            getInstance(session).components.entries.firstOrNull { it.value === component }?.key
    }
}
