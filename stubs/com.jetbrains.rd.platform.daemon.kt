// Stand-in for the host's daemon models (com.jetbrains.rd.platform.daemon).
package com.jetbrains.rd.platform.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.jetbrains.rd.ide.model.FileHighlightingSettingModel
import com.jetbrains.rd.ide.model.FileHighlightingSettingState

/**
 * This maps by constant name, so FileHighlightingSettingState must keep every name that
 * FileHighlightingSetting has, or valueOf throws IllegalArgumentException.
 */
fun FileHighlightingSetting.toModel() = FileHighlightingSettingModel(FileHighlightingSettingState.valueOf(name))
