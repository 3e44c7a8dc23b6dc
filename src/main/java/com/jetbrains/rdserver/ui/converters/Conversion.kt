package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

private val converters: Map<Class<*>, RdConverter<*>> = mapOf(
)

/** Converts a component with the converter registered for its class or nearest superclass, else a plain label. */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    var type: Class<*>? = javaClass
    while (type != null) {
        @Suppress("UNCHECKED_CAST")
        val converter = converters[type] as RdConverter<Component>?
        if (converter != null) return converter.convert(this, trackOptions, lifetime)
        type = type.superclass
    }
    return label("")
}

@JvmName("toBeModelOf")
fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    component.toBeModel(trackOptions, lifetime)
