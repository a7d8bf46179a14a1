package com.jetbrains.rdserver.permissions.impl

import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

/** A client's permissions: the access requests it made and its access levels. */
class MutablePermissionModel(
  val requests: MutableList<String>,
  var files: FileAccessLevel,
  var terminal: TerminalAccessLevel,
  var run: RunAccessLevel,
  var toolWindows: ToolWindowAccessLevel,
)
