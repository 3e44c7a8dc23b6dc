/*
 * Differs from the base provider only in the context it converts under: LUX instead of POPUP.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.rdserver.ui.converters.BeConversionContext
import javax.swing.JComponent

/** Gives a popup content that the client receives through remote rendering; such a popup tells the client each new size. */
class BeLuxPopupContentProvider(content: JComponent) : BePopupContentProvider(content) {
    override val conversionContext: BeConversionContext get() = BeConversionContext.LUX
}
