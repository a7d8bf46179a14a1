// Stand-in for the host IDE's debugger (com.intellij.xdebugger): debug sessions and their processes.
package com.intellij.xdebugger

import com.intellij.xdebugger.frame.XValueMarkerProvider

interface XDebugSession

abstract class XDebugProcess(val session: XDebugSession) {
    open fun createValueMarkerProvider(): XValueMarkerProvider<*, *>? = null
}
