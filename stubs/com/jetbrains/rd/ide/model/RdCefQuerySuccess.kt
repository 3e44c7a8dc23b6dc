// Stand-in for the rd protocol model of a page query answered with success.
package com.jetbrains.rd.ide.model

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()
