package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.UserModel

/** The users in the project that others can follow: the host and the guests with a session here. */
@Service(Service.Level.PROJECT)
class FollowMeManager(private val project: Project) {
  val users: Map<ClientId, UserModel>
    get() = ClientSessionsManager.getProjectSessions(project, ClientKind.ALL).associate { it.clientId to UserModel(it.clientId.value, it.clientId.value) }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
