package com.jetbrains.rdserver.actions

/** The timestamps of the data an action was called with. */
class ActionTimestampSet(val timestamps: List<UpgradableTimestamp<*>>)
