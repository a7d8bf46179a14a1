package com.jetbrains.rdserver.ui

import com.intellij.notification.NotificationGroup
import com.jetbrains.codeWithMe.model.RdNotificationGroupModel

/**
 * Factory that converts a [NotificationGroup] to an [RdNotificationGroupModel].
 */
private class GroupModelFactory(private val groupId: String, private val group: NotificationGroup) {

    /**
     * Creates a [RdNotificationGroupModel] from the captured group.
     */
    operator fun invoke(it: String): RdNotificationGroupModel {
        return RdNotificationGroupModel(
            groupId,
            group.displayType.toModel(),
            group.isLogByDefault,
            group.toolWindowId,
            group.isHideFromSettings,
            NotificationGroup.getGroupTitle(groupId)
        )
    }
}
