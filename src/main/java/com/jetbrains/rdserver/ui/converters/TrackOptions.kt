package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId

/** What a conversion of components follows: the client it is made for and its settings. */
data class TrackOptions(val clientId: ClientId? = null, val conversionSettings: ConversionSettings = ConversionSettings()) {
  companion object {
    fun getInstance(): TrackOptions = TrackOptions()

    /** The options with the current client when they name none. */
    fun pinClientId(options: TrackOptions): TrackOptions =
      if (options.clientId != null) options else options.copy(clientId = ClientId.current)
  }
}
