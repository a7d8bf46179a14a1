// Stand-in for the host IDE's projects (com.intellij.openapi.project): an opened folder holding project services.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.MessageBus
import java.nio.file.Path

open class Project(val basePath: String?) : ComponentManager("project") {
    val name: String get() = basePath?.let { Path.of(it).fileName?.toString() } ?: "default"
    val messageBus = MessageBus()

    @Volatile
    var isDisposed: Boolean = false
        internal set

    val isDefault: Boolean get() = basePath == null
    val isOpen: Boolean get() = !isDisposed
}

interface DumbAware

open class ProjectManager {
    private val projects = java.util.concurrent.CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    fun openProject(project: Project): Project = project.also { projects.add(it) }

    /**
     * Marks the project disposed and drops it from the list, without the close notifications or
     * service disposal the platform performs.
     */
    fun closeProject(project: Project) {
        project.isDisposed = true
        projects.remove(project)
    }

    companion object {
        @JvmStatic
        fun getInstance(): ProjectManager = ApplicationManager.getApplication().hostService(ProjectManager::class.java) { ProjectManager() }
    }
}
