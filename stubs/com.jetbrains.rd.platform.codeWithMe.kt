// Stand-in for the host's remote-session platform (com.jetbrains.rd.platform.codeWithMe): its messages and the session's id.
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.openapi.project.Project

object CodeWithMePlatformBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any?): String = if (params.isEmpty()) key else "$key ${params.joinToString()}"
}

/** The id of the project's current session, set by the host when a session starts. */
class SessionInfoProvider {
    @Volatile
    var sessionId: String? = null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): SessionInfoProvider = project.hostService(SessionInfoProvider::class.java) { SessionInfoProvider() }
    }
}
