// Stand-in for the host IDE's debugger values (com.intellij.xdebugger.frame): values and their markers.
package com.intellij.xdebugger.frame

import org.jetbrains.concurrency.Promise

abstract class XValue

abstract class XValueMarkerProvider<V : XValue, M>(val valueClass: Class<V>) {
    abstract fun canMark(value: V): Boolean
    abstract fun getMarker(value: V): M?
    abstract fun markValueAsync(value: V): Promise<M>
    abstract fun unmarkValueAsync(value: V, marker: M): Promise<Any?>
}
