// Stand-in for the host platform's filter that runs several filters and joins what they find.
package com.intellij.execution.filters

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

/**
 * The project is ignored here; the platform uses it to skip non-dumb-aware filters while indexing.
 */
class CompositeFilter(private val project: Project, private val filters: List<Filter>) {
    fun applyFilter(line: String, entireLength: Int): Filter.Result? {
        val items = filters.flatMap { it.applyFilter(line, entireLength)?.resultItems.orEmpty() }
        return if (items.isEmpty()) null else Filter.Result(items)
    }

    fun shouldRunHeavy(): Boolean = filters.any { it.shouldRunHeavy() }

    fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: (Filter.Result) -> Unit) =
        filters.filter { it.shouldRunHeavy() }.forEach { it.applyHeavyFilter(copiedFragment, startOffset, startLineNumber, consumer) }
}
