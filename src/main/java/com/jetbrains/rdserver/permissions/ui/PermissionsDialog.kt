package com.jetbrains.rdserver.permissions.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper

/** Lets the host choose the guests' permissions, for one guest or, with no client id, for all. */
class PermissionsDialog(val project: Project, val clientId: ClientId?, val isSessionStart: Boolean) : DialogWrapper(project)
