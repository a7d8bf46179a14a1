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

/** The named sets of permissions a host chooses from; Custom is any other set. */
enum class PermissionsMode(
    val title: String,
    val fileAccess: FileAccessLevel?,
    val terminalAccess: TerminalAccessLevel?,
    val runAccess: RunAccessLevel?,
) {
    ReadOnly("Read-only", FileAccessLevel.ReadOnly, TerminalAccessLevel.ReadOnly, RunAccessLevel.Disabled),
    EditFiles("Edit files", FileAccessLevel.FullAccess, TerminalAccessLevel.ReadOnly, RunAccessLevel.Disabled),
    FullAccess("Full access", FileAccessLevel.FullAccess, TerminalAccessLevel.FullAccess, RunAccessLevel.FullAccess),
    Custom("Custom", null, null, null);

    val icon: javax.swing.Icon? get() = null
}

enum class FileAccessLevel : com.jetbrains.rd.actions.AccessLevelMarker { Disabled, ReadOnly, FullAccess }

enum class TerminalAccessLevel : com.jetbrains.rd.actions.AccessLevelMarker { Disabled, Request, ReadOnly, FullAccess }

enum class RunAccessLevel : com.jetbrains.rd.actions.AccessLevelMarker { Disabled, FullAccess }

enum class ToolWindowAccessLevel : com.jetbrains.rd.actions.AccessLevelMarker { Disabled, Readonly, FullAccess }
