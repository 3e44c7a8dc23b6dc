// Stand-in for the host platform's project, with its services.
package com.intellij.openapi.project

interface Project {
    fun <T : Any> getService(serviceClass: Class<T>): T? = null
}
