// Stand-in for the host platform's project: a project supplies its services.
package com.intellij.openapi.project

open class Project {
    private val services = HashMap<Class<*>, Any>()

    /**
     * Returns the project's service; one that a plug-in declares (the resource META-INF/services/<interface>
     * names its implementation) is made for this project on first use, given the project when it takes one.
     */
    @Synchronized
    open fun <T : Any> getService(serviceClass: Class<T>): T? {
        val service = services[serviceClass] ?: javaClass.classLoader.getResource("META-INF/services/" + serviceClass.name)?.let {
            val constructor = Class.forName(it.readText().trim()).declaredConstructors.single()
            (if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)).also { services[serviceClass] = it }
        }
        return serviceClass.cast(service)
    }
}
