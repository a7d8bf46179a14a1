// Stand-in for the host IDE's protocol coroutine host (com.intellij.openapi.rd.util).
package com.intellij.openapi.rd.util

object RdCoroutineHost {
    @JvmStatic
    fun initAsync() {}
}
