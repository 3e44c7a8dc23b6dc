// Stand-in for the host platform's description of a module that is not loaded.
package com.intellij.openapi.module

import com.intellij.openapi.vfs.VirtualFile

class UnloadedModuleDescription(val name: String, val contentRoot: VirtualFile)
