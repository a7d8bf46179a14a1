// Stand-in for the host IDE's HTTP helpers (com.intellij.util.io): request headers.
package com.intellij.util.io

import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest

val HttpRequest.host: String? get() = headers().get(HttpHeaderNames.HOST)
val HttpRequest.origin: String? get() = headers().get(HttpHeaderNames.ORIGIN)
val HttpRequest.referrer: String? get() = headers().get(HttpHeaderNames.REFERER)
