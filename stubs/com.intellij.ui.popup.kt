// Stand-in for the host IDE's popups (com.intellij.ui.popup): a popup the host shows unless an interceptor takes it.
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.UiInterceptors
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.list.ListPopupImpl
import javax.swing.JComponent

/** The host draws nothing here: showing a popup only offers it to the UI interceptors. */
open class AbstractPopup : JBPopup {
    open fun show(point: RelativePoint) {
        UiInterceptors.tryIntercept(this, point)
    }

    /** Tells the popup's listeners it is about to show; no listener is added to the stand-in's popups. */
    fun notifyListeners() {}
}

class ComponentPopupBuilderImpl(val component: JComponent, val preferredFocusedComponent: JComponent?) : ComponentPopupBuilder {
    override fun createPopup(): JBPopup = createPopup { AbstractPopup() }

    fun createPopup(popupSupplier: () -> AbstractPopup): JBPopup = popupSupplier()
}

open class PopupFactoryImpl {
    open class ActionGroupPopup(step: ListPopupStep<*>) : ListPopupImpl(step)
}
