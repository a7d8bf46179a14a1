/*
 * Groups one client session's identity, optional token and display name, endpoint URI, client
 * info, and lifetime handles into one immutable value.
 */
package com.jetbrains.rdserver.R

import com.intellij.codeWithMe.client.ClientInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.URI

/**
 * As a data class, equality, hashing and copy cover all seven fields, including both lifetime
 * objects.
 */
internal data class SessionDescriptor(
  val sessionId: String,
  val token: String?,
  val lifetimeDefinition: LifetimeDefinition,
  val lifetime: Lifetime,
  val displayName: String?,
  val uri: URI,
  val clientInfo: ClientInfo,
)
