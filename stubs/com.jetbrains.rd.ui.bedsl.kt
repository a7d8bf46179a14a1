// Stand-in for the host's UI model builders (com.jetbrains.rd.ui.bedsl).
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.ide.model.uiautomation.BeActionButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

fun AnAction.actionButton(lifetime: Lifetime): BeControl = BeActionButton(ActionManager.getInstance().getId(this), templatePresentation.text)
