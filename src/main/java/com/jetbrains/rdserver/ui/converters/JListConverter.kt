/*
 * Takes a snapshot of a list's rows at conversion into a tree grid, and wires each line's
 * selection back to the list.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JList

/** A list becomes a tree grid of flat lines; a line the client selects becomes the list's selection. */
class JListConverter : RdConverter<JList<Any?>> {
    override fun convert(component: JList<Any?>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val grid = BeTreeGrid()
        for (index in 0 until component.model.size) {
            val item = component.cellRenderer.getListCellRendererComponent(component, component.model.getElementAt(index), index, false, false)
            // Each row's rendered component is converted with its own changes untracked, so the
            // renderer is not followed after this call.
            val line = BeTreeGridLine(toBeModel(item, TrackOptions(trackOptions.session, false), lifetime))
            line.isSelected().set(component.isSelectedIndex(index))
            line.isSelected().change.advise(lifetime) {
                // Only a line becoming selected is written, and it replaces the list's selection.
                // A line turning unselected changes nothing.
                if (it && trackOptions.modelChangeTrack) component.selectedIndex = index
            }
            grid.fakeRoot.children.add(line)
        }
        return grid
    }
}
