// Stand-in for the host's endpoint options (com.jetbrains.codeWithMe.options).
package com.jetbrains.codeWithMe.options

data class EndpointOptions(val values: Map<String, String> = emptyMap())
