package com.jetbrains.rdserver.actions

/** The kind of an action timestamp; its name is the data id the timestamp answers. */
class ActionTimestampKey<TTimestamp : ActionTimestamp<TModel>, TModel : Any>(val name: String)
