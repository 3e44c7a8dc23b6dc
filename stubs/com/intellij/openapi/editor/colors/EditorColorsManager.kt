// Stand-in for the host platform's manager of colour schemes: its global scheme keeps the attributes of each key.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.markup.TextAttributes
import java.util.concurrent.ConcurrentHashMap

class EditorColorsManager {
    /**
     * Empty until setAttributes fills it, unlike the platform's global scheme, which loads its
     * attributes.
     */
    val globalScheme = Scheme("Default")

    class Scheme(override val name: String) : EditorColorsScheme {
        private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()

        fun setAttributes(key: TextAttributesKey, attributes: TextAttributes) {
            this.attributes[key] = attributes
        }

        override fun tryRecoverKey(attributes: TextAttributes?): TextAttributesKey? =
            this.attributes.entries.firstOrNull { it.value == attributes }?.key
    }

    companion object {
        @JvmStatic
        fun getInstance(): EditorColorsManager = ApplicationManager.getApplication().getService(EditorColorsManager::class.java)!!
    }
}
