// Stand-in for the host platform's command group id of a document.
package com.intellij.openapi.editor.actionSystem

class DocCommandGroupId
