// Stand-in for the generated models of the command steps in a patch: start, update, undoable action, finish.
package com.jetbrains.rd.ide.model

abstract class RdPatchCmdDescriptorBase

data class RdPatchCmdDescriptorStart(val name: String, val groupId: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmdDescriptorBase()

data class RdPatchCmdDescriptorUpdate(val name: String, val groupId: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmdDescriptorBase()

data class RdPatchCmdDescriptorFinish(val projectId: RdProjectId) : RdPatchCmdDescriptorBase()

data class RdPatchUndoableActionUpdate(
    val type: String,
    val documents: List<RdFileId>?,
    val isGlobal: Boolean,
    val projectId: RdProjectId
) : RdPatchCmdDescriptorBase()
