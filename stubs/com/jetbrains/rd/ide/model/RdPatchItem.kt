// Stand-in for the generated models of a patch's items: a command step is one.
package com.jetbrains.rd.ide.model

abstract class RdPatchItem

data class RdCmdItem(val descriptor: RdPatchCmdDescriptorBase) : RdPatchItem()
