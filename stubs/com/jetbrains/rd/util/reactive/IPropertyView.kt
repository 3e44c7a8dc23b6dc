// Stand-in for the rd framework's read-only property: a value that tells its listeners of each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

interface IPropertyView<out T> {
    val value: T

    /** Calls [handler] with the current value at once and then with each new value while [lifetime] is alive. */
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
    var prev: Maybe<T> = Maybe.None
    advise(lifetime) {
        handler(prev, it)
        prev = Maybe.Just(it)
    }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) = advise(lifetime) { target.set(it) }

/** Runs [action] each time the value becomes true, with a lifetime that ends when it turns false. */
fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) {
    var whileTrue: LifetimeDefinition? = null
    advise(lifetime) {
        whileTrue?.terminate()
        whileTrue = if (it) lifetime.createNested().also(action) else null
    }
}

/** A view whose value is [transform] of this one's, told to its listeners with each change of this one. */
fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> = object : IPropertyView<R> {
    override val value: R get() = transform(this@map.value)

    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = this@map.advise(lifetime) { handler(transform(it)) }
}
