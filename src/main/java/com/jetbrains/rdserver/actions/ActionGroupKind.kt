package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.jetbrains.rd.ide.model.GroupKindModel

/** How the guest shows a group: in its own popup or inline among its parent's actions. */
internal val ActionGroup.kind: GroupKindModel
    get() = if (isPopup) GroupKindModel.Popup else GroupKindModel.Inline
