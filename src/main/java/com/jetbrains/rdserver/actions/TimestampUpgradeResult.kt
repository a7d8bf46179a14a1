package com.jetbrains.rdserver.actions

sealed class TimestampUpgradeResult {
  class Success(val timestamp: UpgradableTimestamp<*>) : TimestampUpgradeResult()

  /** The data is gone: the action can't run. */
  class Failure(val reason: String) : TimestampUpgradeResult()

  /** The data differs from the client's: the client should ask again. */
  class RetryRequest(val reason: String) : TimestampUpgradeResult()
}
