package com.jetbrains.rdserver.permissions.ui

/** An access level as words: FullAccess is "Full access". */
fun Enum<*>.present(): String = name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase().replaceFirstChar { it.uppercase() }
