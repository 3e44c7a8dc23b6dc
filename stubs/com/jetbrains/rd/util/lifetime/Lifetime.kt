// Stand-in for the rd framework's lifetimes: a lifetime runs its termination actions once, nested ones first.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor(private val eternal: Boolean) {
    private val actions = ArrayList<() -> Unit>()

    @Volatile
    var alive: Boolean = true
        private set

    /** A scope for coroutines that is cancelled when the lifetime ends. */
    val coroutineScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob()).also { scope -> onTermination { scope.cancel() } } }

    fun onTermination(action: () -> Unit) {
        val runNow = synchronized(actions) {
            if (alive) actions.add(action)
            !alive
        }
        if (runNow) action()
    }

    fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

    fun <T> executeIfAlive(action: () -> T): T? = if (alive) action() else null

    /** Runs [opening] now and [terminationAction] when the lifetime ends, both only if it is alive. */
    fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
        if (!alive) return
        opening()
        onTermination(terminationAction)
    }

    protected fun doTerminate() {
        if (eternal) return
        val toRun = synchronized(actions) {
            if (!alive) return
            alive = false
            actions.toList().also { actions.clear() }
        }
        toRun.asReversed().forEach { it() }
    }

    companion object {
        @JvmField
        val Eternal: Lifetime = Lifetime(true)
        val eternal: Lifetime get() = Eternal
    }
}

class LifetimeDefinition(parent: Lifetime? = null) : Lifetime(false) {
    val lifetime: Lifetime get() = this

    init {
        parent?.onTermination { terminate() }
    }

    fun terminate() = doTerminate()
}

val Lifetime.isAlive: Boolean get() = alive
val Lifetime.isNotAlive: Boolean get() = !alive
