/*
 * Picks the delegate for a request through reflection. It reads the class each extension gives as
 * the type argument of BackendAsyncRequestDelegate, among the interfaces its own class declares,
 * and returns the first extension whose class accepts the request.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdRequest
import java.lang.reflect.ParameterizedType

/** The registered request delegates, each found by the request kind its type argument names. */
object BackendAsyncRequestDelegates {
  private val EP_NAME = ExtensionPointName<BackendAsyncRequestDelegate<*>>("com.jetbrains.rdserver.asyncRequestDelegate")

  /**
   * A request that subclasses a delegate's request class matches it too, so extension order
   * decides between overlapping delegates; no match gives null.
   */
  @Suppress("UNCHECKED_CAST")
  fun getDelegate(request: RdRequest): BackendAsyncRequestDelegate<RdRequest>? =
    EP_NAME.extensionList.firstOrNull { requestClass(it).isInstance(request) } as BackendAsyncRequestDelegate<RdRequest>?

  private fun requestClass(delegate: BackendAsyncRequestDelegate<*>): Class<*> =
    delegate.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
      .first { it.rawType == BackendAsyncRequestDelegate::class.java }.actualTypeArguments[0] as Class<*>
}
