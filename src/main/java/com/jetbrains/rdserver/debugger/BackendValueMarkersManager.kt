/*
 * Links the debugger's own value markers to the integer markers used by the protocol, with one
 * table for each debug session. Each call first resolves the session's marker provider, which is
 * created lazily and cached, then checks the value's class against it. Marking awaits the provider
 * and records the provider marker against the protocol number; unmarking awaits removal and drops
 * that entry. Both caches have weak session keys, so entries can go once a session is no longer
 * otherwise reachable.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueMarkerProvider
import com.jetbrains.rdserver.core.RemoteProjectSession
import org.jetbrains.concurrency.await
import java.util.Optional
import java.util.WeakHashMap

class BackendValueMarkersManager {
  companion object {
    private val logger: Logger = logger<BackendValueMarkersManager>()
    /**
     * Requires the project session to also be a ClientSession with this service registered; the !!
     * throws otherwise.
     */
    fun getInstance(session: RemoteProjectSession): BackendValueMarkersManager =
      (session as ClientSession).getService(BackendValueMarkersManager::class.java)!!
  }

  private val markerProviders = WeakHashMap<XDebugSession, Optional<XValueMarkerProvider<XValue, *>>>()
  private val markerMap = WeakHashMap<XDebugSession, MutableMap<Any, Int>>()

  fun canMark(process: XDebugProcess, value: XValue): Boolean {
    val provider = process.getProvider() ?: return false
    return provider.valueClass.isInstance(value) && provider.canMark(value)
  }

  fun getMarker(process: XDebugProcess, value: XValue): Int? {
    val provider = process.getProvider() ?: return null
    // A value of another class yields null rather than being passed to the provider.
    val marker = if (provider.valueClass.isInstance(value)) provider.getMarker(value) else return null
    return marker?.let { process.getMarkersMap()[it] }
  }

  suspend fun markValue(process: XDebugProcess, value: XValue, protocolMarker: Int) {
    val markersProvider = process.getProvider() ?: return
    if (!markersProvider.valueClass.isInstance(value)) return
    if (!markersProvider.canMark(value)) return
    // A null marker from the provider leaves the map unchanged.
    val marker = markersProvider.markValueAsync(value).await() ?: return
    process.getMarkersMap()[marker] = protocolMarker
  }

  suspend fun unmarkValue(process: XDebugProcess, value: XValue, protocolMarker: Int) {
    val markersProvider = process.getProvider() ?: return
    if (!markersProvider.valueClass.isInstance(value)) return
    val marker = markersProvider.getMarker(value) ?: return
    val backendMarker = process.getMarkersMap()[marker]
    // A mismatch is only logged; the value is still unmarked and its entry removed.
    if (backendMarker != protocolMarker) logger.error("$protocolMarker$backendMarker")
    (markersProvider as XValueMarkerProvider<XValue, Any>).unmarkValueAsync(value, marker).await()
    process.getMarkersMap().remove(marker)
  }

  fun getBackendMarkerName(protocolMarker: Int, process: XDebugProcess): Any? {
    // Reverse lookup scans every entry, and returns null when no backend marker carries this
    // number.
    return process.getMarkersMap().entries.find { it.value == protocolMarker }?.key
  }

  private fun XDebugProcess.getProvider(): XValueMarkerProvider<XValue, *>? {
    val debugSession = this.session
    // A missing provider is cached as an empty Optional, so creation is tried once per session
    val markerProvider = markerProviders.getOrPut(debugSession) {
      val provider = (this.createValueMarkerProvider() as? XValueMarkerProvider<XValue, *>)
      Optional.ofNullable(provider)
    }
    return markerProvider.orElse(null)
  }

  private fun XDebugProcess.getMarkersMap(): MutableMap<Any, Int> {
    val debugSession = this.session
    // Creates and stores an empty map on first use, so later writes for the session land in the
    // cached map.
    return markerMap[debugSession] ?: run {
      val map: MutableMap<Any, Int> = mutableMapOf()
      markerMap[debugSession] = map
      return map
    }
  }
}
