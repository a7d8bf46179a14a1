// Stand-in for the host IDE's lifetime bridges (com.intellij.openapi.rd): a disposable that ends with a lifetime.
package com.intellij.openapi.rd

import com.intellij.openapi.util.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

/** A disposable that is disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
    val disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = debugName
    }
    onTermination { Disposer.dispose(disposable) }
    return disposable
}
