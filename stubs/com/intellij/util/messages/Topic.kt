// Stand-in for the host platform's message-bus topic: the listener interface its messages go to.
package com.intellij.util.messages

class Topic<L : Any>(val listenerClass: Class<L>)
