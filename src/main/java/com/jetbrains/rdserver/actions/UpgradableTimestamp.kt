package com.jetbrains.rdserver.actions

/** The state of one kind of an action's data as the client saw it; it upgrades to the backend's present state. */
abstract class UpgradableTimestamp<M : Any>(val key: ActionTimestampKey<*, M>, val model: M) {
  /** The backend's data the timestamp stands for. */
  abstract fun getData(): Any?

  abstract fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult
}
