/*
 * Tests isDirectTransferAvailable and createDirectTransferComponent for a guest app session. The
 * branch taken follows the rdserver.lux.enabled and rdserver.projector.enabled system properties.
 * With lux, the component is placed in its own window and registered with LuxHostService. With
 * projector, it is registered with UnattendedHostUiComponentProjector and its sizes are mirrored
 * into the view's properties. Either branch ends when the component's nested lifetime is
 * terminated.
 */
package com.jetbrains.rdserver.lux

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeProjectorView
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.ide.model.uiautomation.DimensionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.UnattendedHostUiComponentProjector
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class UtilKtTest {
  private val lifetime = LifetimeDefinition()
  private val session = RemoteAppSession(ClientId("guest-direct-transfer"), ClientKind.GUEST, lifetime)
    .also { ClientSessionsManager.getInstance().registerSession(it) }

  @AfterEach
  fun tearDown() {
    // Clearing both properties restores the state in which direct transfer is unavailable, so one
    // test's flag cannot leak into the other.
    System.clearProperty("rdserver.lux.enabled")
    System.clearProperty("rdserver.projector.enabled")
    // Terminates on the EDT, where the lux test does its component work.
    SwingUtilities.invokeAndWait { lifetime.terminate() }
  }

  @Test
  fun `lux branch draws the component in a window of its own for as long as its lifetime lives`() {
    // With neither property set, direct transfer is off.
    assertFalse(isDirectTransferAvailable(session))
    System.setProperty("rdserver.lux.enabled", "true")
    assertTrue(isDirectTransferAvailable(session))
    val label = JLabel("lux")
    val componentLifetime = lifetime.createNested()
    SwingUtilities.invokeAndWait {
      val view = createDirectTransferComponent(componentLifetime, session, label) as BeneluxView
      val lux = LuxHostService.instance(session)
      val window = SwingUtilities.getWindowAncestor(label)
      // Registration under the view's luxId and a displayable window both hold while
      // componentLifetime lives.
      assertTrue(lux.components.containsKey(view.luxId) && window.isDisplayable)

      // Ending the nested lifetime removes the registration and disposes the window.
      componentLifetime.terminate()
      assertFalse(lux.components.containsKey(view.luxId) || window.isDisplayable)
    }
  }

  @Test
  fun `projector branch registers the component and its sizes follow it`() {
    System.setProperty("rdserver.projector.enabled", "true")
    assertTrue(isDirectTransferAvailable(session))
    val component = JPanel().apply { preferredSize = Dimension(40, 30) }
    val componentLifetime = lifetime.createNested()
    val view = createDirectTransferComponent(componentLifetime, session, component) as BeProjectorView
    val projector = UnattendedHostUiComponentProjector.instance
    assertSame(component, projector.components.getValue(view.id).component)
    // The preferred size of 40x30 set before creation is read at once.
    assertEquals(DimensionModel(40, 30), view.properties.preferredSize.value)

    // Later changes to the minimum and maximum sizes reach the view without another call.
    component.minimumSize = Dimension(10, 5)
    component.maximumSize = Dimension(90, 80)
    assertEquals(DimensionModel(10, 5), view.properties.minimumSize.value)
    assertEquals(DimensionModel(90, 80), view.properties.maximumSize.value)

    componentLifetime.terminate()
    // After termination, changes are no longer forwarded: the preferred size stays 40x30 and the
    // registration under view.id is gone.
    component.preferredSize = Dimension(50, 50)
    assertEquals(DimensionModel(40, 30), view.properties.preferredSize.value)
    assertNull(projector.components[view.id])
  }
}
