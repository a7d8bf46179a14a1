// Stand-in for the host IDE's data manager (com.intellij.ide.impl).
package com.intellij.ide.impl

import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component
import javax.swing.JComponent

object DataManagerImpl {
    /** The data provider a component carries in its client properties. */
    @JvmStatic
    fun getDataProvider(component: Component): DataProvider? =
        (component as? JComponent)?.getClientProperty(DataProvider::class.java) as? DataProvider
}
