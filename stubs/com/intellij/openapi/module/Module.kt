// Stand-in for the host platform's module: its content root.
package com.intellij.openapi.module

import com.intellij.openapi.vfs.VirtualFile

open class Module(val contentRoot: VirtualFile)
