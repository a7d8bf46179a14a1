// Stand-in for the protocol's generated session models (com.jetbrains.codeWithMe.model).
package com.jetbrains.codeWithMe.model

enum class ConnectionKind { Direct, Relay, P2P }
