// Stand-in for the host IDE's list popups (com.intellij.ui.popup.list).
package com.intellij.ui.popup.list

import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.AbstractPopup

/** A list popup over a step; [parent] is the popup it opened from, if it is nested. */
open class ListPopupImpl(step: ListPopupStep<*>, val parent: ListPopupImpl? = null) : AbstractPopup() {
    @Suppress("UNCHECKED_CAST")
    val listStep: ListPopupStep<Any?> = step as ListPopupStep<Any?>
}

open class ComboBoxPopup(step: ListPopupStep<*>) : ListPopupImpl(step)
