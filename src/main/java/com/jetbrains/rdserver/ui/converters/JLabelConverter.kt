/*
 * Converts a label once: the text is copied at conversion, and later changes are not followed.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JLabel

/** A label becomes a label with the component's text. */
class JLabelConverter : RdConverter<JLabel> {
    /**
     * A null text gives an empty label.
     */
    override fun convert(component: JLabel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = label(component.text.orEmpty())
}
