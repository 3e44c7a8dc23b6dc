// Stand-in for the UI DSL's combo box builder: the client's selection of an item calls back with that item.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T> combobox(lifetime: Lifetime, items: List<T>, selected: T, id: String, onSelected: (T) -> Unit, present: (T) -> BeControl): BeComboBox =
    BeComboBox().apply {
        values.addAll(items.map(present))
        selectedIndex.set(items.indexOf(selected))
        selectedIndex.change.advise(lifetime) { index -> items.getOrNull(index)?.let(onSelected) }
    }
