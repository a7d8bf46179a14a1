/*
 * Builds a client-side control that shows an AWT component either through the Lux host service or
 * through the projector, picking the path by whether Lux is enabled. Callers should check
 * isDirectTransferAvailable before calling createDirectTransferComponent, which asserts it. The
 * projector path registers the component and copies its minimum, maximum and preferred sizes into
 * a properties model. A property listener keeps that model current until the lifetime ends.
 */
package com.jetbrains.rdserver.lux

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeProjectorView
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.ide.model.uiautomation.ComponentPropertiesModel
import com.jetbrains.ide.model.uiautomation.DimensionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.UnattendedHostProjectorSupport
import com.jetbrains.rdserver.unattendedHost.UnattendedHostUiComponentProjector
import java.awt.Component
import java.awt.Dimension
import java.beans.PropertyChangeListener

fun isDirectTransferAvailable(session: RemoteAppSession): Boolean {
    if (LuxHostService.luxEnabled) return true
    return UnattendedHostProjectorSupport.isRunningWithProjector
}

fun createDirectTransferComponent(
    lifetime: Lifetime,
    session: RemoteAppSession,
    component: Component,
    placeholderComponent: Component? = null,
    dataContextComponent: Component? = null,
): BeControl {
    // With JVM assertions disabled this check does nothing, and a call made while neither path is
    // available goes to the projector branch.
    assert(isDirectTransferAvailable(session))
    return if (LuxHostService.luxEnabled) {
        createLuxBeControl(lifetime, session, component, dataContextComponent)
    } else {
        createProjectedBeControl(component, lifetime, placeholderComponent, dataContextComponent)
    }
}

private fun createLuxBeControl(lifetime: Lifetime, session: RemoteAppSession, component: Component, fosterParent: Component? = null): BeneluxView {
    val beLuxComponent = LuxHostService
        .instance(session)
        .luxifyComponent(lifetime, component, fosterParent)
    // Only the luxId of the luxified component goes into the view.
    return BeneluxView(beLuxComponent.luxId)
}

private fun createProjectedBeControl(component: Component, lifetime: Lifetime, placeholderComponent: Component? = null, fosterParent: Component? = null): BeControl {
    val id = UnattendedHostUiComponentProjector.instance.registerComponentForProjector(lifetime, component, placeholderComponent, fosterParent)
    val model = ComponentPropertiesModel()

    val listener = PropertyChangeListener {
        // A null property name is ignored, and names other than the three sizes match no branch
        // and change nothing.
        when (it.propertyName ?: return@PropertyChangeListener) {
            ComponentProperties.minimumSize -> {
                model.minimumSize.set((it.newValue as Dimension).toModel())
            }
            ComponentProperties.maximumSize -> {
                model.maximumSize.set((it.newValue as Dimension).toModel())
            }
            ComponentProperties.preferredSize -> {
                model.preferredSize.set((it.newValue as Dimension).toModel())
            }
        }
    }
    // The listener holds the model, so it is removed when the lifetime terminates.
    component.addPropertyChangeListener(listener)
    lifetime.onTermination {
        component.removePropertyChangeListener(listener)
    }

    // Seeding after the listener is attached means a size change made in between still reaches the
    // model.
    model.minimumSize.set(component.minimumSize.toModel())
    model.maximumSize.set(component.maximumSize.toModel())
    model.preferredSize.set(component.preferredSize.toModel())

    return BeProjectorView(id, model)
}

/**
 * For example, Dimension(300, 200) maps to DimensionModel(300, 200).
 */
fun Dimension.toModel(): DimensionModel {
    return DimensionModel(width, height)
}
