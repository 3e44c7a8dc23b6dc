// Stand-in for the host platform's data keys of providers and files.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.PasteProvider
import com.intellij.openapi.vfs.VirtualFile

object PlatformDataKeys {
    /**
     * These ids differ from the platform's camel-case ones, such as copyProvider.
     */
    val COPY_PROVIDER = DataKey<CopyProvider>("COPY_PROVIDER")
    val CUT_PROVIDER = DataKey<CutProvider>("CUT_PROVIDER")
    val PASTE_PROVIDER = DataKey<PasteProvider>("PASTE_PROVIDER")
    val DELETE_ELEMENT_PROVIDER = DataKey<DeleteProvider>("DELETE_ELEMENT_PROVIDER")
    val VIRTUAL_FILE_ARRAY = DataKey<Array<VirtualFile>>("VIRTUAL_FILE_ARRAY")
}
