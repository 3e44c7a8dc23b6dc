// Stand-in for the rd framework's kind of a list change.
package com.jetbrains.rd.util.reactive

enum class AddRemove { Add, Remove }
