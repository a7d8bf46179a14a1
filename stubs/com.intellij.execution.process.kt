// Stand-in for the host IDE's process handling (com.intellij.execution.process): handlers that tell listeners of a process.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null)

interface ProcessListener {
    fun startNotified(event: ProcessEvent) {}
    fun processTerminated(event: ProcessEvent) {}
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessHandler {
    protected val listeners = CopyOnWriteArrayList<ProcessListener>()

    fun addProcessListener(listener: ProcessListener) {
        listeners.add(listener)
    }
}

abstract class BaseProcessHandler<T : Process>(val process: T) : ProcessHandler()
