package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

/** Runs a guest's UI interaction with a marker of where it came from; the outermost interaction's marker stays. */
class BackendFeelLuckyUiHelper {
  @Volatile
  var currentMarker: BeControlsFeelLuckyUiMarker? = null
    private set

  fun tryExecuteWithUiInteractionMarker(marker: BeControlsFeelLuckyUiMarker, action: () -> Unit) {
    if (currentMarker != null) {
      action()
      return
    }
    currentMarker = marker
    try {
      action()
    } finally {
      currentMarker = null
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper =
      session.service()
  }
}
