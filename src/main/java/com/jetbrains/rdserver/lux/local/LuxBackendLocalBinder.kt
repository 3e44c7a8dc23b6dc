/*
 * Contract for binding parts of a streamed window to controls that the client renders. accept
 * answers with one of two behaviors for a component. bind, under a lifetime, returns the client
 * control together with the component it stands in for, or null when it binds nothing.
 */
package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import javax.swing.JComponent

/** Binds components of a streamed window to controls that the client renders itself. */
interface LuxBackendLocalBinder {
    enum class AcceptBehavior { ACCEPT_SKIP_SUBTREE, DO_NOT_ACCEPT }

    /** The control the client renders, and the component whose place on the window it takes. */
    class BindingInfo(val localComponent: LxLocalBeControl, val hostComponent: JComponent)

    fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior

    fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo?
}
