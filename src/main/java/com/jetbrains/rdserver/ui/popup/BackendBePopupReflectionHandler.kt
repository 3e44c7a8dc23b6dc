/*
 * A single callback that receives both the server's popup and the model the client was given.
 */
package com.jetbrains.rdserver.ui.popup

import com.jetbrains.rd.ide.model.BeAbstractPopup

/** Told when a popup that stands for an original platform popup has been shown to the client as [model]. */
interface BackendBePopupReflectionHandler {
    fun reflectedPopupWasShown(popup: BackendBeAbstractPopup, model: BeAbstractPopup)
}
