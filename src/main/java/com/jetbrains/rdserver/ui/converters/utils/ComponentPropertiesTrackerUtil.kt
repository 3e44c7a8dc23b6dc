/*
 * Wires a Swing component's bound properties to a control's properties, one listener per property
 * name, for as long as a lifetime lives.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import java.beans.PropertyChangeListener
import javax.swing.JComponent

/** Follows a component's properties into its control while the conversion tracks the component's changes. */
object ComponentPropertiesTrackerUtil {
    /** The enabled state and the tooltip. */
    fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
        // The tooltip is copied at once even when tracking is off; only later changes depend on
        // the options.
        control.tooltip.set(component.toolTipText)
        // A null or non-Boolean new value counts as disabled.
        trackComponentNamedProperty(component, "enabled", trackOptions, lifetime) { control.enabled.set(it == true) }
        trackComponentNamedProperty(component, JComponent.TOOL_TIP_TEXT_KEY, trackOptions, lifetime) { control.tooltip.set(it as String?) }
    }

    /** Calls [onChange] with each new value of the property [name], client properties included. */
    fun trackComponentNamedProperty(component: JComponent, name: String, trackOptions: TrackOptions, lifetime: Lifetime, onChange: (Any?) -> Unit) {
        if (!trackOptions.componentChangeTrack) return
        val listener = PropertyChangeListener { onChange(it.newValue) }
        // The listener is added only if the lifetime is still alive, and it is removed when the
        // lifetime ends. A lifetime that has already ended adds nothing.
        lifetime.bracketIfAlive({ component.addPropertyChangeListener(name, listener) }) { component.removePropertyChangeListener(name, listener) }
    }
}
