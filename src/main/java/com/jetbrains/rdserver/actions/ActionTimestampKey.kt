package com.jetbrains.rdserver.actions

/** Names the timestamp of one kind of an action's data. */
class ActionTimestampKey<T : UpgradableTimestamp<M>, M : Any>(val name: String)
