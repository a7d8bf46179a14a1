/*
 * Moves popups for one remote session to a backend popup and adjusts the position of the popups it
 * leaves alone. Both shouldIntercept overloads accept only top-level ListPopupImpl popups raised
 * while that session is current, and turn away combo-box and action-group popups. The positional
 * overload also shifts the anchor point of popups it turns down. doIntercept goes through
 * tryCreatePopup, which repeats the type checks, wraps the popup's list step in menu settings and
 * shows the result.
 */
package com.jetbrains.rdserver.ui.interceptors

import com.intellij.openapi.client.currentSession
import com.intellij.ui.UiInterceptors
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.settings.BeChildPopupBehavior
import com.jetbrains.rdserver.ui.popup.settings.BeMenuPopupSettings
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Point

import javax.swing.SwingUtilities

class CwmPopupInterceptor(private val session: RemoteAppSession) :
    UiInterceptors.PersistentUiInterceptor<AbstractPopup>(AbstractPopup::class.java) {

    override fun shouldIntercept(component: AbstractPopup): Boolean {
        // Popups raised while another session is current are never taken over.
        if (currentSession != session) return false

        if (component is ComboBoxPopup) return false

        if (component is PopupFactoryImpl.ActionGroupPopup) return false

        return when (component){
            is ListPopupImpl -> {
                // A non-null parent marks a child popup of another popup.
                if (component.parent != null) {
                    //don't intercept the nested children
                    false
                }else {
                    true
                }
            }
            else -> false
        }
    }

    override fun shouldIntercept(component: AbstractPopup, relativePoint: RelativePoint?): Boolean {
        val result = shouldIntercept(component)

        // Only popups that are turned down and have a point go on to be shifted.
        if (result || relativePoint == null) return result
        if (currentSession != session) return result

        // popups that stay on the backend get their point shifted to the client's screen position of the anchor
        val comp = relativePoint.originalComponent
        // If no host instance exists yet, or it yields no anchor, the point stays as it is.
        val anchorAndPosition = BackendClientComponentHost.getInstanceIfCreated()?.getAnchorComponentAndScreenPosition(comp) ?: return result
        val (anchor, asPoint) = anchorAndPosition

        val originAsPoint = Point()

        SwingUtilities.convertPointToScreen(originAsPoint, anchor)

        // The offset is the client position minus the anchor's backend screen origin; for an
        // origin of (100,50) and a client position of (400,300) it is (300,250).
        val offset = Point(asPoint.x - originAsPoint.x, asPoint.y - originAsPoint.y)
        relativePoint.point.translate(offset.x, offset.y)

        return result
    }

    private fun tryCreatePopup(component: AbstractPopup): BackendBeAbstractPopup? {
        if (component is ComboBoxPopup) return null
        if (component is PopupFactoryImpl.ActionGroupPopup) return null
        if (component !is ListPopupImpl) return null
        // These checks repeat the filter in shouldIntercept, but not the session check.
        if (component.parent != null) return null //don't intercept the nested children

        val menuSettings = BeMenuPopupSettings(
            session,
            component,
            component.listStep,
            BeChildPopupBehavior.ShowOnButtonClick
        )
        component.notifyListeners()
        return BackendBeAbstractPopup(
            BePopupSettings(session),
            menuSettings
        )
    }

    override fun doIntercept(component: AbstractPopup, relativePoint: RelativePoint?) {
        // Both branches build the popup the same way and differ only in whether show gets the
        // relative point.
        if (relativePoint == null) {
            val popup = tryCreatePopup(component) ?: return
            popup.show()
        } else {
            val popup = tryCreatePopup(component) ?: return
            popup.show(relativePoint)
        }
    }
}
