/*
 * Turns network ports opened by a process into port-forwarding suggestions for one client session,
 * and only does so in unattended host mode with forwarding enabled for that client. Listening
 * ports are found either by watching a process tree by pid or, for other process handlers, by
 * scanning their output. Each new port becomes a PortForwardingSuggestion on the UI thread, filled
 * from forwardings the client already has, and stored in both SessionPortForwarding.availablePorts
 * and the shared sessionsMap. A message-bus listener then keeps each suggestion in step as client
 * forwardings are added or removed. The session lifetime bounds the watcher, the listener and the
 * map entries.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ExposedRdPortInfo
import com.jetbrains.codeWithMe.model.ForwardedRdPortInfo
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.codeWithMe.model.RdPortId
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortListeningOptions
import com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher.PortForwardingProcessWatcher
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.portForwarding.internal.PortImpl
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.util.UUID
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object PortForwardingSessionUtils {

  /**
   * Seven values, cycled by character position, combined with a per-segment key in
   * loadEncryptedStrings.
   */
  private val CHUNK_MASK = intArrayOf(31, 82, 77, 94, 120, 83, 56)

  /**
   * Has 256 entries, indexed by the low byte of an entry's first character; decryptString
   * subtracts the value it picks from both of its running keys.
   */
  private val STRING_KEY_TABLE = intArrayOf(
    27, 173, 237, 37, 233, 127, 162, 223, 118, 54, 5, 35, 206, 244, 182, 254,
    11, 172, 67, 77, 160, 234, 76, 226, 50, 46, 60, 103, 175, 236, 141, 30,
    122, 129, 65, 149, 42, 214, 170, 161, 62, 163, 38, 117, 154, 40, 99, 168,
    211, 148, 28, 123, 110, 158, 86, 246, 100, 51, 156, 249, 207, 176, 253, 200,
    72, 240, 204, 201, 4, 106, 155, 15, 216, 69, 82, 187, 57, 68, 12, 221,
    191, 18, 85, 188, 247, 252, 150, 91, 13, 116, 107, 133, 219, 88, 137, 157,
    31, 164, 169, 208, 202, 151, 73, 197, 1, 213, 205, 229, 29, 115, 225, 178,
    147, 132, 90, 104, 75, 251, 34, 192, 222, 181, 152, 58, 189, 228, 209, 215,
    238, 84, 144, 248, 203, 59, 80, 250, 49, 45, 193, 8, 126, 212, 220, 47,
    36, 180, 17, 64, 98, 7, 227, 194, 109, 142, 44, 143, 66, 21, 83, 121,
    210, 94, 70, 128, 119, 135, 26, 245, 105, 25, 167, 97, 134, 39, 184, 48,
    32, 9, 195, 89, 125, 108, 33, 146, 20, 53, 230, 232, 166, 224, 87, 171,
    0, 130, 79, 101, 217, 6, 218, 63, 95, 183, 93, 113, 22, 159, 177, 3,
    153, 255, 24, 120, 71, 179, 55, 23, 43, 10, 78, 2, 198, 124, 165, 14,
    239, 190, 199, 185, 61, 114, 243, 131, 92, 231, 56, 16, 19, 235, 102, 52,
    242, 41, 186, 81, 196, 74, 112, 138, 111, 174, 139, 136, 145, 96, 140, 241,
  )

  /**
   * Built once when the object initialises; decryptedStrings has the same 19 slots and caches each
   * decoded entry so later lookups skip decoding.
   */
  private val encryptedStrings: Array<String?> = loadEncryptedStrings()
  private val decryptedStrings = arrayOfNulls<String>(19)

  private val LOG = Logger.getInstance(PortForwardingSessionUtils::class.java)
  /**
   * Shared by every session and keyed by suggestion id; entries are added in
   * onPortForwardingAvailable and removed when their suggestion is dropped or the session lifetime
   * ends.
   */
  val sessionsMap = mutableMapOf<UUID, SuggestionHolder>()

  /**
   * Returns null when createSession declines. includePidItself chooses whether ports opened by the
   * pid's own process count, or only those of its children. Watching starts at once under
   * sessionLifetime, and the watcher is returned with the session.
   */
  fun setupPortForwardingSession(sessionLifetime: Lifetime,
                                 clientAppSession: ClientAppSession,
                                 pid: Long,
                                 sessionOrigin: String,
                                 includePidItself: Boolean): Pair<SessionPortForwarding, PortForwardingProcessWatcher>? {
    val sessionPortForwarding = createSession(sessionLifetime, clientAppSession) ?: return null

    // Both callbacks only post work to the UI thread, so the watcher's thread never touches the
    // session maps directly.
    val listeningPortHandler = object : ListeningPortHandler {
      override fun onPortStartedListening(port: ListeningPort) {
        onPortForwardingAvailable(sessionLifetime, sessionPortForwarding, clientAppSession, sessionOrigin, port)
      }

      override fun onPortStoppedListening(port: ListeningPort) {
        this@PortForwardingSessionUtils.onPortStoppedListening(sessionPortForwarding, clientAppSession, port)
      }
    }

    val listeningStrategy = if (includePidItself)
      PortListeningOptions.INCLUDE_SELF_AND_CHILDREN
    else
      PortListeningOptions.INCLUDE_CHILDREN

    val processWatcher = PortForwardingProcessWatcher.create(pid, listeningPortHandler, listeningStrategy)
    processWatcher.startWatch(sessionLifetime)

    return Pair(sessionPortForwarding, processWatcher)
  }

  /**
   * Returns null under the same conditions as the pid overload; unlike it, no watcher is returned.
   */
  fun setupPortForwardingSession(sessionLifetime: Lifetime,
                                 clientAppSession: ClientAppSession,
                                 handler: ProcessHandler,
                                 sessionOrigin: String): SessionPortForwarding? {
    val sessionPortForwarding = createSession(sessionLifetime, clientAppSession) ?: return null

    // Only BaseProcessHandler exposes a java Process, so only it yields a pid for process-tree
    // watching; any other handler falls back to parsing output.
    if (handler is BaseProcessHandler<*>) {
      val pid = handler.process.pid()
      val listeningPortHandler = object : ListeningPortHandler {
        override fun onPortStartedListening(port: ListeningPort) {
          onPortForwardingAvailable(sessionLifetime, sessionPortForwarding, clientAppSession, sessionOrigin, port)
        }

        override fun onPortStoppedListening(port: ListeningPort) {
          this@PortForwardingSessionUtils.onPortStoppedListening(sessionPortForwarding, clientAppSession, port)
        }
      }
      handler.addProcessListener(
        PortForwardingProcessListener(sessionLifetime, pid, listeningPortHandler)
      )
      return sessionPortForwarding
    }

    // See if there's anything in the process output that allows us to detect listening ports
    handler.addProcessListener(
      PortForwardingStdoutPortListener(sessionLifetime) {
        // This path has no stopped-listening callback, so its suggestions leave only through
        // onPortRemoved or the end of the session.
        onPortForwardingAvailable(sessionLifetime, sessionPortForwarding, clientAppSession, sessionOrigin, it)
      }
    )
    return sessionPortForwarding
  }

  /**
   * Runs later on the UI thread, so the lifetime is checked again inside. It ignores a port number
   * that already has a suggestion; for example, 8080 reported once per address yields one
   * suggestion.
   */
  private fun onPortForwardingAvailable(
    sessionLifetime: Lifetime,
    sessionPortForwarding: SessionPortForwarding,
    clientAppSession: ClientAppSession,
    sessionOrigin: String,
    listeningPort: ListeningPort,
  ) {
    application.invokeLater {
      // The log prefix comes from decryptString; the three arguments select and unmask one table
      // entry.
      LOG.info(decryptString(1192176266, 1192186968, 110669614503343L.toInt()) + listeningPort.socketAddress)
      sessionLifetime.run {
        // The labelled return leaves the whole posted block, not just the run call.
        if (this.isNotAlive) return@invokeLater

        if (sessionPortForwarding.availablePorts[listeningPort.socketAddress.port] != null) return@invokeLater

        val clientManager = PerClientPortForwardingManager.getInstance(clientAppSession)
        // Seeds the suggestion with forwardings the client already has for this port number, so
        // forwardings set up before the process listened show up at once.
        val portImplementations = clientManager.getPorts(listeningPort.socketAddress.port)

        val suggestionId = UUID.randomUUID()
        val suggestion = PortForwardingSuggestion(suggestionId, listeningPort.socketAddress.port)

        // addUnique binds the entry to sessionLifetime; the random id keeps keys distinct across
        // sessions.
        sessionsMap.addUnique(sessionLifetime, suggestionId, SuggestionHolder(suggestion))

        for (impl in portImplementations) {
          // Every port returned here must be a PortImpl, because myUuid is read from it.
          impl as PortImpl
          // Configuration kinds other than these two are ignored, and a per-client TCP port only
          // counts once its client port is Assigned.
          when (val configuration = impl.configuration) {
            is PortConfiguration.PerClientTcpForwarding -> {
              val state = configuration.clientPortState
              if (state is ClientPortState.Assigned) {
                val info = ForwardedRdPortInfo(RdPortId(impl.hostPortNumber, impl.myUuid))
                info.clientPort.set(state.clientPort)
                suggestion.forwardedPort.set(info)
              }
            }
            is PortConfiguration.UrlExposure -> {
              suggestion.exposedPorts.add(ExposedRdPortInfo(RdPortId(impl.hostPortNumber, impl.myUuid)).apply {
                exposedUrl.set(configuration.exposedUrl)
              })
            }
          }
        }

        suggestion.generateHttpScratch.advise(this) { }

        // Stored only after it is filled, so the duplicate check above and the bus listener only
        // ever see complete suggestions.
        sessionPortForwarding.availablePorts[listeningPort.socketAddress.port] = suggestion
      }
    }
  }

  /**
   * Returns null unless the host runs unattended and forwarding is enabled for this client. On
   * termination, every suggestion id still held is removed from the shared sessionsMap.
   */
  private fun createSession(sessionLifetime: Lifetime, clientAppSession: ClientAppSession): SessionPortForwarding? {
    val isUnattendedMode = UnattendedHostManager.getInstance().isUnattendedMode()
    if (!isUnattendedMode) return null

    val isAutomaticPortForwardingAllowed = PerClientPortForwardingManager.getInstance(clientAppSession).isPortForwardingEnabled
    if (!isAutomaticPortForwardingAllowed) return null

    val sessionPortForwarding = SessionPortForwarding()
    sessionLifetime.onTermination {
      sessionPortForwarding.availablePorts.values.forEach { sessionsMap.remove(it.suggestionId) }
    }

    val perClientPortLifecycleListener = object : PerClientPortListener {

      override fun onNewPort(clientSession: ClientAppSession, forwardedPort: ForwardedPort) {
        // Identity comparison: events for any other client session are ignored.
        if (clientSession !== clientAppSession) return

        val existingSuggestion = sessionPortForwarding.availablePorts[forwardedPort.hostPortNumber]
        // Only enriches suggestions already created from a listening port; forwardings on other
        // port numbers are not turned into suggestions here.
        if (existingSuggestion == null) return

        val configuration = forwardedPort.configuration
        if (configuration is PortConfiguration.PerClientTcpForwarding) {
          val state = configuration.clientPortState
          if (state is ClientPortState.Assigned) {
            val info = ForwardedRdPortInfo(RdPortId(forwardedPort.hostPortNumber, (forwardedPort as PortImpl).myUuid))
            info.clientPort.set(state.clientPort)
            existingSuggestion.forwardedPort.set(info)
          }
        }
        else if (configuration is PortConfiguration.UrlExposure) {
          existingSuggestion.exposedPorts.add(
            ExposedRdPortInfo(RdPortId(forwardedPort.hostPortNumber, (forwardedPort as PortImpl).myUuid)).apply {
              exposedUrl.set(configuration.exposedUrl)
            }
          )
        }
      }

      // Undoes the matching onNewPort change: TCP clears the single forwarded port, and URL
      // exposure removes entries whose uuid matches the removed port.
      override fun onPortRemoved(clientSession: ClientAppSession, removedPort: ForwardedPort) {
        if (clientSession !== clientAppSession) return

        val suggestion = sessionPortForwarding.availablePorts[removedPort.hostPortNumber] ?: return

        val configuration = removedPort.configuration
        if (configuration is PortConfiguration.PerClientTcpForwarding) {
          suggestion.forwardedPort.set(null)
        }
        else if (configuration is PortConfiguration.UrlExposure) {
          suggestion.exposedPorts.removeAll {
            it.remotePort.uuid == (removedPort as PortImpl).myUuid
          }
        }

        // The suggestion goes only when nothing is left. For example, with one TCP forwarding and
        // one exposed URL, removing the TCP forwarding keeps it, and removing the URL as well
        // drops it from both maps.
        if (suggestion.forwardedPort.value == null && suggestion.exposedPorts.isEmpty()) {
          sessionsMap.remove(suggestion.suggestionId)
          sessionPortForwarding.availablePorts.remove(removedPort.hostPortNumber)
        }
      }
    }

    // The nested disposable ends the subscription when the session lifetime terminates.
    application.messageBus.connect(sessionLifetime.createNestedDisposable()).subscribe(
      PerClientPortListener.TOPIC,
      perClientPortLifecycleListener,
    )

    return sessionPortForwarding
  }


  /**
   * Runs on the UI thread without a lifetime check. It drops the suggestion, then removes at most
   * one global TCP forwarding for the same port number: the first one found.
   */
  private fun onPortStoppedListening(
    sessionPortForwarding: SessionPortForwarding,
    clientAppSession: ClientAppSession,
    listeningPort: ListeningPort,
  ) {
    application.invokeLater {
      val availablePort = sessionPortForwarding.availablePorts.remove(listeningPort.socketAddress.port)
      if (availablePort != null) {
        sessionsMap.remove(availablePort.suggestionId)
      }

      val globalManager = GlobalPortForwardingManager.getInstance()
      globalManager.getPorts(listeningPort.socketAddress.port)
        .firstOrNull { it.configuration is PortConfiguration.TcpForwarding }
        ?.let { globalManager.removePort(it) }
    }
  }

  // Each packed segment holds masked, length-prefixed chunks; the first chunk's length is given separately.
  private fun loadEncryptedStrings(): Array<String?> {
    // Example: for a segment of 7 characters with first length 3, entry one is characters 0–2.
    // Character 3 holds the next length, 3, so entry two is characters 4–6. The offset then
    // reaches 7 and the loop stops.
    val result = arrayOfNulls<String>(19)
    var count = 0
    for ((data, firstLength, key) in listOf(Triple("", 15, 85), Triple("", 11, 39))) {
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // The mask position restarts at 0 for each entry, since i indexes that entry's
          // characters.
          chars[i] = (chars[i].code xor (key xor CHUNK_MASK[i % 7])).toChar()
        }
        result[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) break
        length = data[offset].code
        offset++
      }
    }
    return result
  }

  // Decodes one entry of the string table and caches the result.
  private fun decryptString(index: Int, seed: Int, key: Int): String {
    // Only the low 16 bits select the slot, and the result must fall in 0..18 or the array access
    // throws.
    val slot = (index xor key xor 0x7f28) and 0xffff
    decryptedStrings[slot]?.let { return it }
    val chars = encryptedStrings[slot]!!.toCharArray()
    // The first character both picks the table offset and is itself unmasked in the loop below.
    val offset = STRING_KEY_TABLE[chars[0].code and 0xff]
    val mixed = seed xor key
    // The even and odd keys come from the low and second bytes of seed xor key, minus the offset,
    // wrapped into 0..255; for example, a low byte of 10 with offset 30 gives 236.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) oddKey += 256
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // After each character, the key is rotated right by 3 within 8 bits and xored with the
        // decoded character, so each key depends on the earlier output at the same parity; for
        // example, rotating 1 gives 32.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    decryptedStrings[slot] = decoded
    return decoded
  }
}
