package com.jetbrains.rdserver.certificate

/** A session with no id and an empty token. */
object EmptySessionTokenProvider : () -> Pair<String, ByteArray> {
  override fun invoke(): Pair<String, ByteArray> = "" to ByteArray(0)
}
