// Stand-in for the platform's base class of services that own a lifetime, which ends when the service is disposed.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService : Disposable {
    protected val serviceLifetime = LifetimeDefinition()

    override fun dispose() = serviceLifetime.terminate()
}
