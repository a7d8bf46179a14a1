package com.jetbrains.rdserver.handlers

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project

/** Keeps the body of the last accepted request, for the project or, with none, for the application. */
class RequestBodyProcessor {
  fun save(project: Project?, body: String) {
    val properties = project?.let { PropertiesComponent.getInstance(it) } ?: PropertiesComponent.getInstance()
    properties.setValue(RequestBodyProcessor::class.java.name, body)
  }
}
