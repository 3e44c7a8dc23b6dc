// Stand-in for the host platform's reference to a document that an undoable action changes.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

class DocumentReference(val document: Document)
