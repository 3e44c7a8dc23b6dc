// Stand-in for the host platform's virtual file.
package com.intellij.openapi.vfs

open class VirtualFile(val parent: VirtualFile? = null)
