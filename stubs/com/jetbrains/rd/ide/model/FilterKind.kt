// Stand-in for the generated model of which console filters a client asks for.
package com.jetbrains.rd.ide.model

enum class FilterKind { Console, StackTrace, All }
