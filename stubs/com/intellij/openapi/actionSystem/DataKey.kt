// Stand-in for the host platform's typed key of a data context.
package com.intellij.openapi.actionSystem

class DataKey<T>(val name: String)
