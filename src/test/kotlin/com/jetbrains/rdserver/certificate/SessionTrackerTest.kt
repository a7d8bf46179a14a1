/*
 * Exercises SessionTracker against real projects opened in temporary folders, with clients joined
 * through registered sessions. The first test follows one session's records: start time, user
 * index and counter appear on start, stay on a repeated start, grow with increments and new
 * guests, and vanish when cleared. The second test shows that a project with only the host, or
 * with the host and two guests, records nothing. The third test checks that handleReason removes
 * the guests and the connection's session address.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.codeWithMe.SessionInfoProvider
import com.jetbrains.rd.platform.codeWithMe.disconnect.DisconnectReason
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.R.ConnectionService
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.core.RemoteProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class SessionTrackerTest {
  /**
   * The local client is passed first in every project opened here, so each project has its host.
   */
  private val host = ClientId.localId to ClientKind.LOCAL

  private fun openProject(vararg clients: Pair<ClientId, ClientKind>): Project {
    val project = ProjectManager.getInstance().openProject(Project(Files.createTempDirectory("session").toString()))
    clients.forEach { (clientId, kind) -> join(project, clientId, kind) }
    return project
  }

  private fun join(project: Project, clientId: ClientId, kind: ClientKind): RemoteProjectSession {
    // Each joined client gets its own lifetime definition. Both its app session and its project
    // session are registered, so lookups by project find it.
    val appSession = RemoteAppSession(clientId, kind, LifetimeDefinition())
    val projectSession = RemoteProjectSession(project, appSession, kind)
    ClientSessionsManager.getInstance().registerSession(appSession)
    ClientSessionsManager.getInstance().registerSession(projectSession)
    return projectSession
  }

  @Test
  fun `a session with a guest records its start, user index and counter until cleared`() {
    val project = openProject(host, ClientId("guest-1") to ClientKind.GUEST)
    val tracker = SessionTracker.getInstance(project)

    tracker.onSessionStarted(project, "s1")
    val started = tracker.getSessionStartTime("s1")
    assertNotNull(started)
    // With two clients, the host and one guest, the user index is 2.
    assertEquals(2, tracker.getSessionUserIndex("s1"))
    assertEquals(0, tracker.getSessionCounter("s1"))
    tracker.onSessionStarted(project, "s1")
    // The test checks for the same object, not just an equal one: a second start for the same id
    // keeps the first record.
    assertSame(started, tracker.getSessionStartTime("s1"))

    // incrementSessionCounter takes no id and counts for the session named by the project's
    // session info, so that id must be set first.
    SessionInfoProvider.getInstance(project).sessionId = "s1"
    tracker.incrementSessionCounter()
    tracker.incrementSessionCounter()
    assertEquals(2, tracker.getSessionCounter("s1"))

    val second = join(project, ClientId("guest-2"), ClientKind.GUEST)
    tracker.updateUserIndex("s1")
    assertEquals(3, tracker.getSessionUserIndex("s1"))
    ClientSessionsManager.getInstance().unregisterSession(second)
    tracker.updateUserIndex("s1")
    // After the second guest leaves, the recorded index stays 3 and is not lowered.
    assertEquals(3, tracker.getSessionUserIndex("s1"))

    tracker.clearSessionStartTime("s1")
    tracker.clearSessionUserIndex("s1")
    tracker.clearSessionCounter("s1")
    assertNull(tracker.getSessionStartTime("s1"))
    assertNull(tracker.getSessionUserIndex("s1"))
    assertNull(tracker.getSessionCounter("s1"))
  }

  @Test
  fun `a host-only or over-full session records nothing`() {
    val hostOnly = openProject(host)
    val full = openProject(host, ClientId("guest-3") to ClientKind.GUEST, ClientId("guest-4") to ClientKind.GUEST)
    for (project in listOf(hostOnly, full)) {
      val tracker = SessionTracker.getInstance(project)
      tracker.onSessionStarted(project, "s2")
      assertNull(tracker.getSessionStartTime("s2"))
      assertNull(tracker.getSessionUserIndex("s2"))
      assertNull(tracker.getSessionCounter("s2"))
    }
  }

  @Test
  fun `handleReason lets the guests go and ends the session`() {
    val project = openProject(host, ClientId("guest-5") to ClientKind.GUEST)
    val connection = ConnectionService.getInstance(project)
    val session = connection.getOrStartSessionUri()
    // While a session runs, a second call returns the same session address.
    assertSame(session, connection.getOrStartSessionUri())

    SessionTracker.getInstance(project).handleReason(DisconnectReason("the host stopped the session"))

    assertTrue(ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).isEmpty())
    assertNull(connection.getSessionUri())
    // After handleReason, a new call starts a different address.
    assertNotSame(session, connection.getOrStartSessionUri())
  }
}
