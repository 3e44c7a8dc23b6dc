// Stand-in for the generated model of a project in a client's protocol: each extension model is made once and shared.
package com.jetbrains.rd.ide.model

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

class ProjectModel {
    private val extensions = ConcurrentHashMap<KClass<*>, Any>()

    fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T =
        clazz.javaObjectType.cast(extensions.computeIfAbsent(clazz) { create() })
}
