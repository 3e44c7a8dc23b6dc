// Stand-in for the rd platform's tree walks: down a component tree by a child function, up any tree by a parent function.
package com.jetbrains.rd.platform.util

import java.awt.Container

object TreeTraverse {
    /** The components under [root], depth first, without [root] itself. */
    fun descendantsDfs(root: Container, children: (Container) -> Sequence<Container>): Sequence<Container> =
        children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }

    /** [node], then its parent, up to the root. */
    fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
