package com.jetbrains.rdserver.actions.timestamps

import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp

/** A caret's offset and selection as the client saw them; the editor's timestamp compares them with its carets. */
class CaretTimestamp(model: CaretTimestampModel) : UpgradableTimestamp<CaretTimestampModel>(NAME, model) {
  companion object {
    val NAME = ActionTimestampKey<CaretTimestamp, CaretTimestampModel>("caret")
  }

  override fun getData(): CaretTimestampModel = model

  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult = TimestampUpgradeResult.Success(this)
}
