// Stand-in for the host platform's file editor.
package com.intellij.openapi.fileEditor

interface FileEditor
