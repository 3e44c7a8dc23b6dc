// Stand-in for the host platform's document.
package com.intellij.openapi.editor

interface Document
