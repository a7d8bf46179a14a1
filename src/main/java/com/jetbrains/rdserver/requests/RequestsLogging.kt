package com.jetbrains.rdserver.requests

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdRequest

internal val logger = logger<BackendAsyncRequestExecutor>()

/** The name of a request's kind, for the logs. */
internal fun debugString(request: RdRequest): String = request::class.simpleName ?: request.javaClass.name
