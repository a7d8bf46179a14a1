// Stand-in for the protocol framework's calls and tasks (com.jetbrains.rd.framework.impl): a small working replacement.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime

class RdTask<T> private constructor(val result: T) {
    companion object {
        fun <T> fromResult(result: T) = RdTask(result)
    }
}

/** A call the other side makes; its handler answers it. */
class RdCall<TReq, TRes> {
    var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null
        private set

    fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
        this.handler = handler
    }
}
