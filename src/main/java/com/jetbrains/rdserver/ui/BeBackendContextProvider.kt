/*
 * Turns a point where the server wants to show something into a position the client can use to
 * place a popup or balloon itself. getPointContext picks one of two kinds. A point in an editor
 * becomes an anchor in that editor's text. Any other point becomes raw screen coordinates.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BeBalloonPosition
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rdserver.editors.textControlId
import java.awt.Dimension

/** Tells a client where to place what the server shows at a point. */
class BeBackendContextProvider {
    companion object {
        /**
         * A point in an editor becomes the place in its text, if the client shows that editor; any other point becomes the
         * point on the screen. A local session places its popups itself and gets none. The client fits a popup of [size]
         * to its own screen.
         */
        fun getPointContext(session: ClientAppSession, point: RelativePoint, size: Dimension? = null, position: BeBalloonPosition? = null): BePopupPositionContext? {
            if (session.isLocal) return null
            val component = point.originalComponent
            if (component is EditorComponentImpl) {
                // An editor the client does not show gives no context at all, and the code does
                // not fall back to the screen point.
                val textControlId = component.editor.textControlId ?: return null
                val logical = component.editor.xyToLogicalPosition(point.originalPoint)
                return BePopupPositionEditorAnchorContext(BeEditorAnchor(logical.line, logical.column, logical.leansForward), textControlId, position)
            }
            val screenPoint = point.screenPoint
            // Only the x and y of the screen point go out.
            return BePopupPositionScreenPointContext(screenPoint.x, screenPoint.y)
        }
    }
}
