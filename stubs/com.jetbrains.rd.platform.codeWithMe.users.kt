// Stand-in for the host's user list (com.jetbrains.rd.platform.codeWithMe.users): the users joined to a project.
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class UserModel(val name: String, val clientIdValue: String)

val UserModel.clientId: ClientId get() = ClientId(clientIdValue)

class UserManager {
    val users = CopyOnWriteArrayList<UserModel>()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
            ?: UserManager().also { project.registerServiceInstance(UserManager::class.java, it) }
    }
}
