// Stand-in for the host's session lifecycle statistics (com.jetbrains.rd.platform.codeWithMe.statistics): events go to the log.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object CodeWithMeLifecycleLogger {
    private val logger = Logger.getInstance(CodeWithMeLifecycleLogger::class.java)

    @JvmStatic
    fun onSessionStarted(project: Project, sessionId: String, isUnattendedMode: Boolean) =
        logger.info("session $sessionId started in ${project.name}, unattended: $isUnattendedMode")
}
