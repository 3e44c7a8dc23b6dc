/*
 * Converts a text field into a text box whose text flows only from the client to the field.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.JTextField

/** A text field becomes a text box; the text the client types reaches the field. */
class JTextFieldConverter : RdConverter<JTextField> {
    override fun convert(component: JTextField, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val text = Property(component.text)
        // The field is written only while the options track model changes, but the property takes
        // the new text either way.
        text.change.advise(lifetime) {
            if (trackOptions.modelChangeTrack) component.text = it
        }
        return textBox(text, lifetime)
    }
}
