// Stand-in for the host platform's manager of file documents: one document per file, and the file of a document.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application

class FileDocumentManager {
    private val documents = HashMap<VirtualFile, Document>()

    @Synchronized
    fun getDocument(file: VirtualFile): Document = documents.getOrPut(file) { DocumentImpl("") }

    @Synchronized
    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    companion object {
        fun getInstance(): FileDocumentManager = application.getService(FileDocumentManager::class.java)!!
    }
}
