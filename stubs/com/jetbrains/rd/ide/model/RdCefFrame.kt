// Stand-in for the rd protocol model of a page frame.
package com.jetbrains.rd.ide.model

data class RdCefFrame(val identifier: String)
