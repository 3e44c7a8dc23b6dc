/*
 * The contract every converter keeps; toBeModel looks one up by class and passes the lifetime on.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

/** Turns a Swing component of one kind into the Be control that a client renders. */
interface RdConverter<T : Component> {
    fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}
