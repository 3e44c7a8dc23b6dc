// Stand-in for the hidden-string method lookup: every id gives one static method that does nothing and returns null.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ReflectionHelper {
    @JvmStatic
    fun packArgs(vararg args: Any?): Array<Any?> = arrayOf(args)

    @JvmStatic
    fun findMethod(id: Long, key: Long): Method = ReflectionHelper::class.java.getMethod("call", Array<Any?>::class.java)

    @JvmStatic
    fun call(args: Array<Any?>): Any? = null
}
