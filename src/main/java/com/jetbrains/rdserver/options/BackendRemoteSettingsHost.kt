/*
 * Holds the user-data key that marks a window's root pane as a settings host window.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.util.Key

/** Shows settings to clients; the root panes of its windows carry [SETTINGS_HOST_WINDOW_KEY] set to true. */
object BackendRemoteSettingsHost {
    val SETTINGS_HOST_WINDOW_KEY = Key<Boolean>("BackendRemoteSettingsHost.settingsHostWindow")
}
