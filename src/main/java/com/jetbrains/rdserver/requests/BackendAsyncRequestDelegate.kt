package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdResponse

/** Executes a client's requests of one kind, the type argument. */
interface BackendAsyncRequestDelegate<T : RdRequest> {
  suspend fun execute(context: RequestExecutionContext, request: T): RdResponse
}
