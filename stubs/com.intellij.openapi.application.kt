// Stand-in for the host IDE's application (com.intellij.openapi.application): one application holding app services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.MessageBus
import javax.swing.SwingUtilities

open class Application : ComponentManager("app") {
    val messageBus = MessageBus()

    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
    val isUnitTestMode: Boolean get() = false
    val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    /**
     * Runs the computation at once and takes no lock, unlike the platform, whose read and write
     * actions run under its read-write lock.
     */
    fun <T> runReadAction(computable: () -> T): T = computable()
    fun runReadAction(runnable: Runnable) = runnable.run()
    fun <T> runWriteAction(computable: () -> T): T = computable()
    fun runWriteAction(runnable: Runnable) = runnable.run()

    fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

fun runInEdt(runnable: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) runnable() else SwingUtilities.invokeLater(runnable)
}

fun invokeLater(runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)

fun <T> runReadAction(computable: () -> T): T = computable()
fun <T> runWriteAction(computable: () -> T): T = computable()

class ApplicationInfo {
    val build: String = System.getProperty("idea.build", "SNAPSHOT")

    companion object {
        @JvmStatic
        fun getInstance(): ApplicationInfo = ApplicationManager.getApplication().hostService(ApplicationInfo::class.java) { ApplicationInfo() }
    }
}

object ExitStarter {
    @JvmStatic
    fun forceExitApplication(restart: Boolean) {
        kotlin.system.exitProcess(0)
    }
}
