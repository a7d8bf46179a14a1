// Stand-in for the host IDE's netty helpers (org.jetbrains.io): sending responses.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion

/**
 * Only sets Content-Length here; the IDE's send also adds its common response headers.
 */
fun FullHttpResponse.send(channel: Channel, request: HttpRequest?) {
    HttpUtil.setContentLength(this, content().readableBytes().toLong())
    val future = channel.writeAndFlush(this)
    if (request == null || !HttpUtil.isKeepAlive(request)) future.addListener(ChannelFutureListener.CLOSE)
}

fun HttpResponseStatus.send(channel: Channel, request: HttpRequest?) =
    DefaultFullHttpResponse(HttpVersion.HTTP_1_1, this).send(channel, request)
