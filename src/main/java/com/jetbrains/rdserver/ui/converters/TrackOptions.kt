package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession

/** Where a converted control is shown. */
enum class BeConversionContext { DEFAULT, POPUP, LUX }

/** How a conversion follows the component: its own changes, the model's changes, and the hooks around them. */
data class TrackOptions(
    val session: ClientAppSession,
    val componentChangeTrack: Boolean = true,
    val modelChangeTrack: Boolean = true,
    val beforeModelChange: (() -> Unit)? = null,
    val afterModelChange: (() -> Unit)? = null,
    val modelChangeComponentProvider: (() -> Any?)? = null,
    val conversionContext: BeConversionContext = BeConversionContext.DEFAULT,
)
