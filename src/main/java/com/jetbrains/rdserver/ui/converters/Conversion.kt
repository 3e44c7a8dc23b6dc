/*
 * Picks a converter for a Swing component by walking up its class chain, so one registered class
 * covers all its subclasses, and turns the component into a control for the client.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField

/**
 * Keys are exact classes, so a key matches only when the walk in toBeModel reaches that class.
 * Interfaces are never tried.
 */
private val converters: Map<Class<*>, RdConverter<*>> = mapOf(
    JComboBox::class.java to JComboBoxConverter<Any?>(),
    JLabel::class.java to JLabelConverter(),
    JTextField::class.java to JTextFieldConverter(),
    JList::class.java to JListConverter(),
    NewItemSimplePopupPanel::class.java to NewItemSimplePopupPanelConverter(),
)

/** Converts a component with the converter registered for its class or nearest superclass, else a plain label. */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    var type: Class<*>? = javaClass
    while (type != null) {
        @Suppress("UNCHECKED_CAST")
        val converter = converters[type] as RdConverter<Component>?
        if (converter != null) return converter.convert(this, trackOptions, lifetime)
        // For example, a JPasswordField finds no entry for its own class, then finds one for its
        // superclass JTextField.
        type = type.superclass
    }
    // Reached when no class up to Object is registered.
    return label("")
}

/**
 * The extension compiles to a static toBeModel with the same parameters, so this wrapper needs
 * another JVM name to avoid a clash.
 */
@JvmName("toBeModelOf")
fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    component.toBeModel(trackOptions, lifetime)
