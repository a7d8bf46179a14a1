// Stand-in for the host IDE's event queue (com.intellij.ide): the system event queue, pushed on first use.
package com.intellij.ide

import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit

class IdeEventQueue private constructor() : EventQueue() {
    public override fun dispatchEvent(event: AWTEvent) = super.dispatchEvent(event)

    companion object {
        private val queue by lazy { IdeEventQueue().also { Toolkit.getDefaultToolkit().systemEventQueue.push(it) } }

        @JvmStatic
        fun getInstance(): IdeEventQueue = queue
    }
}
