/*
 * Base of the values a client attaches to an action; each one pairs a key with its model.
 */
package com.jetbrains.rdserver.actions

/** What a client sends with an action it invokes to name the data the action works on; [getData] finds that data. */
abstract class ActionTimestamp<TModel : Any>(val key: ActionTimestampKey<*, TModel>, val model: TModel) {
    abstract fun getData(): Any?
}
