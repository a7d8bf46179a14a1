// Stand-in for the host's session users (com.jetbrains.rd.platform.codeWithMe.users).
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableSet

/** The project's session: whether it is on and which clients follow the host. */
class UserManager {
    val followers = ViewableSet<ClientId>()
    val sessionEnabled = Property(false)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
            ?: UserManager().also { project.registerServiceInstance(UserManager::class.java, it) }
    }
}
