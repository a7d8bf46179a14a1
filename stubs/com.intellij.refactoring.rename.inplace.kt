// Stand-in for the host IDE's in-place rename (com.intellij.refactoring.rename.inplace).
package com.intellij.refactoring.rename.inplace

object InplaceRefactoring {
    @Volatile
    private var showBalloonInHeadlessMode = false

    @JvmStatic
    fun setShowBalloonInHeadlessMode(value: Boolean) {
        showBalloonInHeadlessMode = value
    }
}
