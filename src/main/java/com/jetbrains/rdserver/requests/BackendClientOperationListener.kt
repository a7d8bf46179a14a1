package com.jetbrains.rdserver.requests

import com.intellij.util.messages.Topic
import com.jetbrains.rdserver.core.RemoteAppSession

/** Told before and after the backend executes a group of a client's requests. */
interface BackendClientOperationListener {
  fun beforeGuestOperation(session: RemoteAppSession, operationName: String) {}
  fun afterGuestOperation(session: RemoteAppSession, operationName: String) {}

  companion object {
    val TOPIC = Topic.create("backend client operations", BackendClientOperationListener::class.java)
  }
}
