/*
 * The default content provider. The popup settings build the options and then ask a provider for
 * the model; subclasses can replace that step with their own kind of popup.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BePopup
import com.jetbrains.rd.ide.model.BePopupOptions
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

/** Gives a popup its content: the component, converted into the control that the client shows; runs [finalRunnable] when the popup is gone. */
open class BePopupContentProvider(val initialContent: JComponent) {
    var finalRunnable: Runnable? = null

    /**
     * POPUP here; subclasses override this to convert under another context.
     */
    protected open val conversionContext: BeConversionContext get() = BeConversionContext.POPUP

    /** Lets the provider change the settings of a popup it fills. */
    open fun modifySettings(settings: BePopupSettings) {}

    /**
     * Converts the whole content with default tracking in both directions, bound to [lifetime].
     * Only the session is taken from the settings.
     */
    open fun createModel(lifetime: Lifetime, settings: BePopupSettings, options: BePopupOptions): BeAbstractPopup =
        BePopup(options, initialContent.toBeModel(TrackOptions(settings.session, conversionContext = conversionContext), lifetime))
}
