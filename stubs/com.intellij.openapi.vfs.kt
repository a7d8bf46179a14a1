// Stand-in for the host IDE's virtual files (com.intellij.openapi.vfs).
package com.intellij.openapi.vfs

open class VirtualFile(val name: String, val isWritable: Boolean = true)
