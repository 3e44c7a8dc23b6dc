// Stand-in for the generated models of where a client places a popup or balloon: in the active window, at a component, where the data context is, at an editor, its anchor or gutter line, in the focus, or at a screen point.
package com.jetbrains.rd.ide.model

sealed class BePopupPositionContext

data class BePopupPositionActiveWindowContext(val projectId: RdProjectId) : BePopupPositionContext()

data class BePopupPositionComponentContext(val relativePoint: BePopupRelativePoint) : BePopupPositionContext()

class BePopupPositionDataContextContext : BePopupPositionContext()

data class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BeBalloonPosition? = null) : BePopupPositionContext()

data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId, val position: BeBalloonPosition? = null) : BePopupPositionContext()

data class BePopupPositionEditorGutterContext(val textControlId: TextControlId, val lineInView: Int, val position: BeBalloonPosition?) : BePopupPositionContext()

class BePopupPositionFocusContext : BePopupPositionContext()

data class BePopupPositionScreenPointContext(val x: Int, val y: Int) : BePopupPositionContext()
