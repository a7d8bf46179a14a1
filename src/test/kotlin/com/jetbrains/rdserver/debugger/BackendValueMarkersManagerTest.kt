/*
 * Tests BackendValueMarkersManager, which a guest session uses to mark debugger values through the
 * XValueMarkerProvider that a debug process creates. A fake provider keeps its markers in a map,
 * and a fake process counts how often its provider is requested. Each test gets the manager from
 * the registered project session and checks canMark, markValue, getMarker, getBackendMarkerName
 * and unmarkValue. The second test covers refused values, values of another class and a process
 * with no provider.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueMarkerProvider
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.core.RemoteProjectSession
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class BackendValueMarkersManagerTest {
  private class Value(val name: String) : XValue()

  private class OtherValue : XValue()

  /**
   * Bound to Value, so OtherValue falls outside its class; markers live in a map so getMarker and
   * unmarking see what markValueAsync stored, e.g. Value("a") gets "marker-a".
   */
  private class Provider : XValueMarkerProvider<Value, String>(Value::class.java) {
    private val markers = HashMap<Value, String>()

    override fun canMark(value: Value) = value.name != "unmarkable"
    override fun getMarker(value: Value) = markers[value]
    override fun markValueAsync(value: Value): Promise<String> = resolvedPromise("marker-${value.name}".also { markers[value] = it })
    override fun unmarkValueAsync(value: Value, marker: String): Promise<Any?> = resolvedPromise(markers.remove(value))
  }

  /**
   * The session passed to the base class is an empty object implementation; providersCreated
   * counts each createValueMarkerProvider call, including calls that return null.
   */
  private class Process(private val provider: Provider?) : XDebugProcess(object : XDebugSession {}) {
    var providersCreated = 0

    override fun createValueMarkerProvider(): XValueMarkerProvider<*, *>? = provider.also { providersCreated++ }
  }

  /**
   * JUnit creates a new test class instance per test by default, so each test gets its own
   * lifetime and sessions, registered in register and removed in unregister.
   */
  private val lifetime = LifetimeDefinition()
  private val appSession = RemoteAppSession(ClientId("markers-guest"), ClientKind.GUEST, lifetime)
  private val session = RemoteProjectSession(Project(null), appSession, ClientKind.GUEST)

  @BeforeEach
  fun register() {
    ClientSessionsManager.getInstance().registerSession(appSession)
    ClientSessionsManager.getInstance().registerSession(session)
  }

  @AfterEach
  fun unregister() {
    ClientSessionsManager.getInstance().unregisterSession(session)
    ClientSessionsManager.getInstance().unregisterSession(appSession)
    lifetime.terminate()
  }

  @Test
  fun `a value is marked, looked up and unmarked through the session's manager`() {
    val manager = BackendValueMarkersManager.getInstance(session)
    // One manager per session: a second lookup returns the same instance.
    assertSame(manager, BackendValueMarkersManager.getInstance(session))
    val process = Process(Provider())
    val value = Value("a")

    assertTrue(manager.canMark(process, value))
    // 7 is the marker id the manager keys on; getMarker returns it, and getBackendMarkerName maps
    // it back to the provider's marker text.
    runBlocking { manager.markValue(process, value, 7) }
    assertEquals(7, manager.getMarker(process, value))
    assertEquals("marker-a", manager.getBackendMarkerName(7, process))

    runBlocking { manager.unmarkValue(process, value, 7) }
    // After unmarking, both lookups return null.
    assertNull(manager.getMarker(process, value))
    assertNull(manager.getBackendMarkerName(7, process))
  }

  @Test
  fun `values the provider refuses or doesn't take, and processes without a provider, stay unmarked`() {
    val manager = BackendValueMarkersManager.getInstance(session)
    val process = Process(Provider())
    val unmarkable = Value("unmarkable")
    assertFalse(manager.canMark(process, unmarkable))
    assertFalse(manager.canMark(process, OtherValue()))
    runBlocking {
      manager.markValue(process, unmarkable, 1)
      manager.markValue(process, OtherValue(), 2)
    }
    // Marking values that canMark refuses records no marker under their ids.
    assertNull(manager.getBackendMarkerName(1, process))
    assertNull(manager.getBackendMarkerName(2, process))
    assertNull(manager.getMarker(process, OtherValue()))

    val withoutProvider = Process(null)
    assertFalse(manager.canMark(withoutProvider, Value("b")))
    assertNull(manager.getMarker(withoutProvider, Value("b")))
    // canMark and getMarker both ran for this process, yet the provider was requested only once,
    // so the manager keeps the result per process even when it is null.
    assertEquals(1, withoutProvider.providersCreated)
  }
}
