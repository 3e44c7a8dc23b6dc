// Stand-in for the rd framework's protocol of one connection: each extension model is made once and shared.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

class Protocol : IProtocol {
    private val extensions = ConcurrentHashMap<KClass<*>, Any>()

    override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T =
        clazz.javaObjectType.cast(extensions.computeIfAbsent(clazz) { create() })
}
