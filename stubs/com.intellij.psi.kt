// Stand-in for the host IDE's PSI (com.intellij.psi): a document's file.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

abstract class PsiElement {
    abstract val containingFile: PsiFile?
}

class PsiFile : PsiElement() {
    override val containingFile: PsiFile get() = this
}

class PsiDocumentManager(private val project: Project) {
    /** The file of a document, made on first request and kept with it. */
    fun getPsiFile(document: Document): PsiFile? =
        document.getUserData(PSI_FILE) ?: PsiFile().also { document.putUserData(PSI_FILE, it) }

    companion object {
        private val PSI_FILE = Key<PsiFile>("PsiFile")

        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = project.hostService(PsiDocumentManager::class.java) { PsiDocumentManager(project) }
    }
}
