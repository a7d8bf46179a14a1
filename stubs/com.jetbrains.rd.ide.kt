// Stand-in for the host's remote IDE helpers (com.jetbrains.rd.ide).
package com.jetbrains.rd.ide

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/** The text a transferable holds, if it holds text. */
val Transferable.stringContent: String?
    get() = if (isDataFlavorSupported(DataFlavor.stringFlavor)) getTransferData(DataFlavor.stringFlavor) as? String else null
