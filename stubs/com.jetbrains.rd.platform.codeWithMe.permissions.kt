// Stand-in for the host's permission models (com.jetbrains.rd.platform.codeWithMe.permissions).
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.AccessRequirementsModel
import com.jetbrains.rd.ide.model.ForbiddenAccessRequirementsModel
import com.jetbrains.rd.ide.model.ListedAccessRequirementsModel

fun AccessRequirements.toProtocol(): AccessRequirementsModel = when (this) {
    is AccessRequirements.Listed -> ListedAccessRequirementsModel(requirements)
    AccessRequirements.Forbidden -> ForbiddenAccessRequirementsModel
}

enum class ToolWindowAccessLevel { Disabled, Readonly, FullAccess }
