// Stand-in for the host's protocol accessors (com.jetbrains.rd.protocol): the versions a patch expects and leaves.
package com.jetbrains.rd.protocol

import com.jetbrains.rd.ide.model.RdPatch

fun RdPatch.disableCaretShiftOnWhitespace(): Boolean? = disableCaretShiftOnWhitespace
fun RdPatch.expectedDocIds() = expected.docIds
fun RdPatch.expectedDocVersions() = expected.docVersions
fun RdPatch.expectedEditorIds() = expected.editorIds
fun RdPatch.expectedEditorVersions() = expected.editorVersions
fun RdPatch.expectedClipboardVersion() = expected.clipboardVersion
fun RdPatch.updatedDocIds() = updated.docIds
fun RdPatch.updatedDocVersions() = updated.docVersions
fun RdPatch.updatedEditorIds() = updated.editorIds
fun RdPatch.updatedEditorVersions() = updated.editorVersions
fun RdPatch.updatedClipboardVersion() = updated.clipboardVersion
