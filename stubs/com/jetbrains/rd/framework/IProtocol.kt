// Stand-in for the rd framework's protocol: holds the extension models that both sides share.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

interface IProtocol {
    fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}
