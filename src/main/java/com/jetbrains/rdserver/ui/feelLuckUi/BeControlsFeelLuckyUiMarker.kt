package com.jetbrains.rdserver.ui.feelLuckUi

/** Marks UI that a guest's interaction with a control of a backend popup brought up. */
class BeControlsFeelLuckyUiMarker
