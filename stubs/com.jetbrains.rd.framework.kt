// Stand-in for the protocol framework's protocol (com.jetbrains.rd.framework): a small working replacement.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IScheduler
import javax.swing.SwingUtilities

interface IProtocol {
    val scheduler: IScheduler
}

class Protocol(override val scheduler: IScheduler) : IProtocol

/** Runs queued actions on the event dispatch thread. */
object EdtScheduler : IScheduler {
    override fun queue(action: () -> Unit) = SwingUtilities.invokeLater(action)
}
