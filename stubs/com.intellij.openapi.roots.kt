// Stand-in for the host IDE's project roots (com.intellij.openapi.roots): the project SDK.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project

class ProjectRootManager {
    var projectSdk: Any? = null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectRootManager = project.hostService(ProjectRootManager::class.java) { ProjectRootManager() }
    }
}
