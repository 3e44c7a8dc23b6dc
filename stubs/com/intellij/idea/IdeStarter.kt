// Stand-in for the host platform's default starter, which would open the IDE's frames; here it opens none.
package com.intellij.idea

import com.intellij.openapi.application.ModernApplicationStarter

open class IdeStarter : ModernApplicationStarter() {
    override suspend fun start(args: List<String>) {}
}
