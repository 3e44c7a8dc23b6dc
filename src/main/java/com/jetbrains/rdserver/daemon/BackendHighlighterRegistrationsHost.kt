/*
 * Builds the highlighter properties sent to clients from a text attributes key, which travels by
 * its external name alone.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterProperties
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

/** Says how the clients show the highlighters that the server makes. */
object BackendHighlighterRegistrationsHost {
    /**
     * Layer that every default highlighter property set gets.
     */
    private const val DEFAULT_LAYER = 0

    /** The properties of a highlighter of [key] that nothing else describes: the key's attributes on the default layer. */
    fun createDefaultProperties(key: TextAttributesKey): HighlighterProperties = HighlighterProperties(key.toModel(), DEFAULT_LAYER)
}

/**
 * Only the key's external name goes into the model, not its attributes.
 */
fun TextAttributesKey.toModel(): TextAttributesKeyModel = TextAttributesKeyModel(externalName)
