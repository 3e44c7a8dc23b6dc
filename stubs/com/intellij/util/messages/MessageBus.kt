// Stand-in for the host platform's message bus; nothing subscribes here, so a publisher delivers to no one.
package com.intellij.util.messages

import java.lang.reflect.Proxy

class MessageBus {
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, _, _ -> null })
}
