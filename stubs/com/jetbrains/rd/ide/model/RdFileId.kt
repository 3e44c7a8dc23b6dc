// Stand-in for the generated model of the id under which a client knows a file.
package com.jetbrains.rd.ide.model

data class RdFileId(val id: Int)
