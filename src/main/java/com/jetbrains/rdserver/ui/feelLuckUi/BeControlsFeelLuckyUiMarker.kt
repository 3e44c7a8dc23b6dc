package com.jetbrains.rdserver.ui.feelLuckUi

/** Marks a UI interaction that happens through Be controls on a client. */
class BeControlsFeelLuckyUiMarker
