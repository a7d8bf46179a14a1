// Stand-in for the host IDE's per-file highlighting settings (com.intellij.codeInsight.daemon.impl.analysis).
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

enum class FileHighlightingSetting { SKIP_HIGHLIGHTING, SKIP_INSPECTION, ESSENTIAL, FORCE_HIGHLIGHTING, NONE }

fun interface FileHighlightingSettingListener {
    fun settingChanged(root: PsiElement, setting: FileHighlightingSetting)

    companion object {
        @JvmField
        val SETTING_CHANGE = Topic.create("file highlighting setting changed", FileHighlightingSettingListener::class.java)
    }
}

/** The highlighting setting of each file root; a change is published on the project's bus. */
class HighlightingSettingsPerFile(private val project: Project) {
    /**
     * Here the settings live only in memory and are keyed by element, while the host's service
     * keeps them as persisted state.
     */
    private val settings = ConcurrentHashMap<PsiElement, FileHighlightingSetting>()

    fun getHighlightingSettingForRoot(root: PsiElement): FileHighlightingSetting = settings[root] ?: FileHighlightingSetting.FORCE_HIGHLIGHTING

    fun setHighlightingSettingForRoot(root: PsiElement, setting: FileHighlightingSetting) {
        if (settings.put(root, setting) == setting) return
        project.messageBus.syncPublisher(FileHighlightingSettingListener.SETTING_CHANGE).settingChanged(root, setting)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): HighlightingSettingsPerFile = project.hostService(HighlightingSettingsPerFile::class.java) { HighlightingSettingsPerFile(project) }
    }
}
