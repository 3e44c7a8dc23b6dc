// Stand-in for the generated model of the id under which a client knows a project.
package com.jetbrains.rd.ide.model

data class RdProjectId(val id: Int)
