// Stand-in for the host IDE's file editors (com.intellij.openapi.fileEditor): editors and the file behind each document.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor

class FileDocumentManager {
    /** The file a document was loaded from; a document made in memory has none. */
    fun getFile(document: Document): VirtualFile? = document.getUserData(FILE)

    companion object {
        @JvmField
        val FILE = Key<VirtualFile>("FileDocumentManager.file")

        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
