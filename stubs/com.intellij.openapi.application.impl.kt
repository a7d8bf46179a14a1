// Stand-in for the host IDE's modality (com.intellij.openapi.application.impl): the stand-in host shows no modal dialogs.
package com.intellij.openapi.application.impl

object LaterInvocator {
    @JvmStatic
    fun isInModalContext(): Boolean = false
}
