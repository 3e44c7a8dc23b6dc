// Stand-in for the generated model of the console filters that the server runs for a client's project.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

class FilterProviderModel {
    /** Asked by the client: what the filters of a kind find in a text. */
    val applyFilter = RdCall<FilterContext, List<FilterHighlighterModelBase>>()

    /** Fired by the client when a hyperlink that the filters found in a text is followed. */
    val navigate = Signal<FilterNavigation>()
}

data class FilterContext(val text: String, val filterKind: FilterKind)

data class FilterNavigation(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

val ProjectModel.filterProviderModel: FilterProviderModel
    get() = getOrCreateExtension(FilterProviderModel::class) { FilterProviderModel() }
