// Stand-in for the host IDE's modules (com.intellij.openapi.module): a project's modules.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class Module(val name: String, val moduleTypeName: String?)

class ModuleManager {
    val modules: Array<Module> get() = emptyArray()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ModuleManager = project.hostService(ModuleManager::class.java) { ModuleManager() }
    }
}
