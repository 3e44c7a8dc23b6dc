// Stand-in for the host platform's status bar progress panel: the mark on a balloon that is never shown.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.util.Key

open class InfoAndProgressPanel {
    companion object {
        @JvmField
        val FAKE_BALLOON = Key<Boolean>("InfoAndProgressPanel.fakeBalloon")
    }
}
