// Stand-in for the host platform's data keys of the language layer.
package com.intellij.openapi.actionSystem

import com.intellij.ide.IdeView
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiElement

object LangDataKeys {
    val IDE_VIEW = DataKey<IdeView>("IDE_VIEW")
    /**
     * The id here copies the field name; the platform's id is psi.Element.
     */
    val PSI_ELEMENT = DataKey<PsiElement>("PSI_ELEMENT")
    val PSI_ELEMENT_ARRAY = DataKey<Array<PsiElement>>("PSI_ELEMENT_ARRAY")
    val PASTE_TARGET_PSI_ELEMENT = DataKey<PsiElement>("PASTE_TARGET_PSI_ELEMENT")
    val MODULE_CONTEXT = DataKey<Module>("MODULE_CONTEXT")
    val MODULE_CONTEXT_ARRAY = DataKey<Array<Module>>("MODULE_CONTEXT_ARRAY")
}
