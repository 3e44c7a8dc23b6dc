// Stand-in for the host platform's shortcut to a service of a client's session.
package com.intellij.openapi.components

import com.intellij.openapi.client.ClientAppSession

inline fun <reified T : Any> ClientAppSession.service(): T = getService(T::class.java)!!
