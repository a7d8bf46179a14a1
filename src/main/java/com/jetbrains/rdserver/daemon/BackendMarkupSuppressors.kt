package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.core.RemoteAppSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The reasons markup synchronization is suppressed for, each while its lifetime lives. */
object BackendMarkupSuppressors {
  private val fullSuppressions = ConcurrentHashMap<RemoteAppSession, MutableList<String>>()
  private val EDITOR_SUPPRESSIONS = Key<MutableList<String>>("BackendMarkupSuppressors.reasons")

  /** Fires with the session whose last full suppression ended. */
  val fullSuppressionEnded = Signal<RemoteAppSession>()

  /** Suppresses the synchronization of all the session's markup. */
  fun fullSuppressMarkupSynchronization(session: RemoteAppSession, lifetime: Lifetime, reason: String) {
    val reasons = fullSuppressions.computeIfAbsent(session) { CopyOnWriteArrayList() }
    reasons.add(reason)
    lifetime.onTermination {
      reasons.remove(reason)
      if (reasons.isEmpty()) fullSuppressionEnded.fire(session)
    }
  }

  fun isFullySuppressed(session: RemoteAppSession): Boolean = fullSuppressions[session]?.isNotEmpty() == true

  fun isSuppressed(editor: Editor): Boolean = editor.getUserData(EDITOR_SUPPRESSIONS)?.isNotEmpty() == true

  internal fun suppress(editor: Editor, lifetime: Lifetime, reason: String) {
    val reasons = synchronized(editor) {
      editor.getUserData(EDITOR_SUPPRESSIONS) ?: CopyOnWriteArrayList<String>().also { editor.putUserData(EDITOR_SUPPRESSIONS, it) }
    }
    reasons.add(reason)
    lifetime.onTermination {
      reasons.remove(reason)
      if (reasons.isEmpty()) editor.getMarkupModelContributor()?.recoverMarkupState()
    }
  }
}

/** Suppresses the synchronization of the editor's markup while the lifetime lives; the markup is sent again after. */
fun Editor.suppressMarkupSynchronization(lifetime: Lifetime, reason: String) = BackendMarkupSuppressors.suppress(this, lifetime, reason)
