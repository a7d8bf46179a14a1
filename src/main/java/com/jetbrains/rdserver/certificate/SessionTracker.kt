/*
 * Tracks three values per session id, each in its own map: start time, user count and a counter.
 * onSessionStarted creates all three entries once per id, with the counter at zero, then logs the
 * start with the unattended-mode flag. updateUserIndex and incrementSessionCounter update entries
 * later, and each creates an entry if the id has none. Getters return null for unknown ids, and
 * each clear method removes the id from one map only. handleReason passes a disconnect reason to
 * DisconnectHandler, then terminates the session.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.SessionInfoProvider
import com.jetbrains.rd.platform.codeWithMe.disconnect.DisconnectReason
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.users.isHost
import com.jetbrains.rdserver.R.ConnectionService
import com.jetbrains.rdserver.followMe.FollowMeManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.time.Instant
import java.util.HashMap

@Service
class SessionTracker(val project: Project) {
    companion object {
        fun getInstance(project: Project): SessionTracker = project.service()
    }

    val disconnectHandler = DisconnectHandler(project)
    private val sessionStartTimes = HashMap<String, Instant>()
    private val sessionUserIndices = HashMap<String, Int>()
    private val sessionCounters = HashMap<String, Int>()

    /**
     * The handler sees the reason before ConnectionService terminates the session.
     */
    fun handleReason(reason: DisconnectReason) {
        disconnectHandler.handleReason(reason)
        ConnectionService.getInstance(project).terminateSession()
    }

    // Keeps the largest user count seen so far for the session.
    fun updateUserIndex(sessionId: String?) {
        if (sessionId == null) return
        val currentUserIndex = FollowMeManager.getInstance(project).users.size
        // If 3 is stored and 2 users are present, this returns. If 2 is stored and 3 are present,
        // 3 is written. With no entry, the let yields null, so the count is stored.
        if (sessionUserIndices[sessionId]?.let { it >= currentUserIndex } == true) return
        sessionUserIndices[sessionId] = currentUserIndex
    }

    fun onSessionStarted(project: Project, sessionId: String?) {
        if (sessionId == null) return
        // A repeated call for a started id changes nothing, so the first start time is kept.
        if (sessionStartTimes.containsKey(sessionId)) return
        val users = FollowMeManager.getInstance(project).users
        // Tracking starts only with at most two users, at least one of them not the host.
        if (users.size > 2) return
        val guestExists = users.any { !it.value.isHost }
        if (!guestExists) return

        sessionStartTimes[sessionId] = Instant.now()
        sessionUserIndices[sessionId] = users.size
        sessionCounters[sessionId] = 0

        val unattendedHostManager = UnattendedHostManager.getInstance()
        val isUnattendedMode = unattendedHostManager.isUnattendedMode()
        CodeWithMeLifecycleLogger.onSessionStarted(project, sessionId, isUnattendedMode)
    }

    fun incrementSessionCounter() {
        // Acts on the provider's current session id, and does nothing when it is null.
        val sessionId = SessionInfoProvider.getInstance(project).sessionId ?: return
        // An id with no entry starts at 0, so the first call stores 1.
        sessionCounters.putIfAbsent(sessionId, 0)
        val count = sessionCounters[sessionId] ?: 0
        sessionCounters[sessionId] = count + 1
    }

    private fun <T: Any> removeSessionEntry(sessionId: String, map: HashMap<String, T>) {
        map.remove(sessionId)
    }

    fun getSessionStartTime(sessionId: String): Instant? {
        return sessionStartTimes[sessionId]
    }

    fun clearSessionStartTime(sessionId: String) {
        removeSessionEntry(sessionId, sessionStartTimes)
    }

    fun getSessionUserIndex(sessionId: String): Int? {
        return sessionUserIndices[sessionId]
    }

    fun clearSessionUserIndex(sessionId: String) {
        removeSessionEntry(sessionId, sessionUserIndices)
    }

    fun getSessionCounter(sessionId: String): Int? {
        return sessionCounters[sessionId]
    }

    fun clearSessionCounter(sessionId: String) {
        removeSessionEntry(sessionId, sessionCounters)
    }
}
