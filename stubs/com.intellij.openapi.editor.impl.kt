// Stand-in for the host IDE's editor implementations (com.intellij.openapi.editor.impl): documents, editors, markup models, write guards.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class DocumentImpl(text: CharSequence, val isWriteThreadOnly: Boolean = true) : UserDataHolderBase(), Document {
    private val content = StringBuilder(text)
    override val text: String get() = content.toString()

    /**
     * Replaces the text without checking for a write action, without asking any
     * DocumentWriteAccessGuard, and without firing a document event, where the platform's document
     * does all three.
     */
    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        content.replace(startOffset, endOffset, s.toString())
    }
}

class MarkupModelImpl : MarkupModelEx {
    private val highlighters = CopyOnWriteArrayList<RangeHighlighterEx>()
    private val listeners = CopyOnWriteArrayList<MarkupModelListener>()

    override val allHighlighters: Array<RangeHighlighterEx> get() = highlighters.toTypedArray()

    override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributesKey: TextAttributesKey?): RangeHighlighterEx =
        RangeHighlighterEx(ids.incrementAndGet(), startOffset, endOffset, layer, textAttributesKey).also { highlighter ->
            highlighters.add(highlighter)
            listeners.forEach { it.afterAdded(highlighter) }
        }

    override fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener) {
        listeners.add(listener)
        Disposer.register(parentDisposable, object : Disposable {
            override fun dispose() {
                listeners.remove(listener)
            }
        })
    }

    override fun fireAttributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean) =
        listeners.forEach { it.attributesChanged(highlighter, renderersChanged, fontStyleOrColorChanged) }

    private companion object {
        val ids = AtomicLong()
    }
}

object DocumentMarkupModel {
    /**
     * Keeps one model per document whatever the project, which forDocument ignores; the platform
     * keeps a separate model per project.
     */
    private val MARKUP_MODEL = Key<MarkupModelEx>("DocumentMarkupModel")

    /** The document's markup model, made when [create] is set. */
    @JvmStatic
    fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel? =
        document.getUserData(MARKUP_MODEL) ?: if (create) MarkupModelImpl().also { document.putUserData(MARKUP_MODEL, it) } else null
}

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), Editor {
    override val caretModel = CaretModel()
    override val markupModel: MarkupModel = MarkupModelImpl()

    companion object {
        @JvmField
        val DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION = Key<Boolean>("DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION")
    }
}

abstract class DocumentWriteAccessGuard {
    class Result(val isSuccess: Boolean, val failureReason: String?)

    abstract fun isWritable(document: Document): Result

    protected fun success() = Result(true, null)
    protected fun fail(reason: String) = Result(false, reason)

    companion object {
        val EP_NAME = ExtensionPointName<DocumentWriteAccessGuard>("com.intellij.documentWriteAccessGuard")
    }
}
