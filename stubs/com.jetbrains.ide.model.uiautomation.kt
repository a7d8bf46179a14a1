// Stand-in for the protocol's generated UI models (com.jetbrains.ide.model.uiautomation): plain classes with what the code uses.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.ActionPresentationModel

data class BeBackendIdeAction(val actionId: String, val presentation: ActionPresentationModel)
