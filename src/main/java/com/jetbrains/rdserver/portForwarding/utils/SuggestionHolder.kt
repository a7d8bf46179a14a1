package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.codeWithMe.model.PortForwardingSuggestion

/** A port suggested to a session's client for forwarding. */
class SuggestionHolder(val suggestion: PortForwardingSuggestion)
