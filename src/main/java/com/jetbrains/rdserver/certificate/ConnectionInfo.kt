/*
 * Pairs a connection kind with optional primary and secondary URIs.
 */
package com.jetbrains.rdserver.certificate

import com.jetbrains.codeWithMe.model.ConnectionKind
import java.net.URI

/**
 * Either URI may be null; equality compares all three fields.
 */
data class ConnectionInfo(val primaryUri: URI?, val connection: ConnectionKind, val secondaryUri: URI?)
