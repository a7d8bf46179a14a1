package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** The plug-in's messages, read from its resource bundle. */
object CodeWithMePluginBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages." + CodeWithMePluginBundle::class.java.simpleName) }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
