package com.jetbrains.rdserver.internal

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.ui.DialogWrapper

/** The licence agreement for sessions: it is accepted only by the user, in its dialog. */
object CwmEULA {
  private val acceptedKey = CwmEULA::class.java.name + ".accepted"

  fun isAccepted(): Boolean = PropertiesComponent.getInstance().getBoolean(acceptedKey, false)

  fun showEulaAcceptanceDialog(): Boolean {
    val accepted = object : DialogWrapper(null) {}.showAndGet()
    if (accepted) {
      PropertiesComponent.getInstance().setValue(acceptedKey, true, false)
    }
    return accepted
  }
}
