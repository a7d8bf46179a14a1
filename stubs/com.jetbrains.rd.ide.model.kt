// Stand-in for the protocol's generated IDE models (com.jetbrains.rd.ide.model): plain classes with what the code uses.
package com.jetbrains.rd.ide.model

/** The obfuscator's string bootstrap; it stays empty. */
class BootstrapHost

class IconModel(val width: Int, val height: Int, val png: ByteArray)

data class ActionAestheticsModel(val dumbAware: Boolean)

data class ActionPresentationModel(val id: String, val text: String?, val description: String?, val icon: IconModel?)

data class AddToGroupRuleModel(val groupId: String, val anchor: String?, val relativeToActionId: String?)

enum class GroupKindModel { Inline, Popup }

abstract class AccessRequirementsModel

data class ListedAccessRequirementsModel(val requirements: List<String>) : AccessRequirementsModel()

object ForbiddenAccessRequirementsModel : AccessRequirementsModel()

abstract class ActionRegistrationModel

open class ActionModel(
    val id: String,
    val text: String?,
    val description: String?,
    val icon: IconModel?,
    val shortcuts: List<String>,
    val addToGroupRules: List<AddToGroupRuleModel>,
    val accessRequirements: AccessRequirementsModel,
    val aesthetics: ActionAestheticsModel?,
    val immediateResult: Boolean,
) : ActionRegistrationModel()

class GroupModel(
    val isPopup: Boolean,
    val children: List<ActionPresentationModel>,
    val kind: GroupKindModel,
    id: String, text: String?, description: String?, icon: IconModel?, shortcuts: List<String>, addToGroupRules: List<AddToGroupRuleModel>,
    accessRequirements: AccessRequirementsModel, aesthetics: ActionAestheticsModel?, immediateResult: Boolean,
) : ActionModel(id, text, description, icon, shortcuts, addToGroupRules, accessRequirements, aesthetics, immediateResult)

class ToggleActionModel(
    val selected: Boolean,
    id: String, text: String?, description: String?, icon: IconModel?, shortcuts: List<String>, addToGroupRules: List<AddToGroupRuleModel>,
    accessRequirements: AccessRequirementsModel, aesthetics: ActionAestheticsModel?, immediateResult: Boolean,
) : ActionModel(id, text, description, icon, shortcuts, addToGroupRules, accessRequirements, aesthetics, immediateResult)

data class SeparatorModel(val text: String?) : ActionRegistrationModel()

data class RdDocumentId(val value: Int)

data class TextControlId(val documentId: RdDocumentId, val value: Int)

data class RdDocumentVersion(val value: Int)

data class RdEditorVersion(val value: Int)

data class RdTextOffset(val offset: Int)

data class RdTextRange(val start: Int, val end: Int)

data class RdSelectionModel(val range: RdTextRange)

data class CaretTimestampModel(val offset: RdTextOffset, val selection: RdSelectionModel)

data class EditorTimestampModel(val editorId: TextControlId, val carets: List<CaretTimestampModel>)

abstract class RdChange

/** A text change of a document, made at [version]. */
open class RdDocumentChangeBase(val documentId: RdDocumentId, val version: RdDocumentVersion, val startOffset: Int, val oldText: String, val newText: String) : RdChange()

/** The caret and selection of an editor, at [version]. */
open class RdSelectionChangeBase(val editorId: TextControlId, val version: RdEditorVersion, val offset: Int, val selectionStart: Int, val selectionEnd: Int) : RdChange()

abstract class RdClipboardChange : RdChange()

class RdAddHistoryItemToTop(val string: String) : RdClipboardChange()

data class RdPatchVersions(
    val docIds: List<RdDocumentId>,
    val docVersions: List<RdDocumentVersion>,
    val editorIds: List<TextControlId>,
    val editorVersions: List<RdEditorVersion>,
    val clipboardVersion: Int?,
)

data class RdPatch(
    val changes: List<RdChange>,
    val expected: RdPatchVersions,
    val updated: RdPatchVersions,
    val disableCaretShiftOnWhitespace: Boolean? = null,
    val features: List<String>? = null,
)

abstract class RdRequest(val id: Int)

class RdApplyPatchRequest(val patch: RdPatch, id: Int) : RdRequest(id)

class RdCallEditorActionRequest(val actionId: String, val editorId: TextControlId, id: Int) : RdRequest(id)

class RdRequests(val requests: List<RdRequest>, val timestamp: Long)

abstract class RdResponse(val id: Int)

class RdSuccessResponse(id: Int) : RdResponse(id)

class RdFailureResponse(val message: String, id: Int) : RdResponse(id)

class RdRetryResponse(val message: String, id: Int) : RdResponse(id)

class RdPatchResponse(val patch: RdPatch, id: Int) : RdResponse(id)

class RdResponses(val responses: List<RdResponse>, val time: Long)

/**
 * This stub holds the protocol and does nothing with it. Its signals, and those of the other
 * models in this file, are local reactive Signal and Property values, so a fired value reaches
 * only listeners in this process. In the generated rd model they are bound to the protocol and
 * pass each value to the other side.
 */
class RdAsyncDocumentModel(val protocol: com.jetbrains.rd.framework.IProtocol) {
    val requestsWithTime = com.jetbrains.rd.util.reactive.Signal<RdRequests>()
    val responsesWithTime = com.jetbrains.rd.util.reactive.Signal<RdResponses>()
}

class DocumentsOperationModel(protocol: com.jetbrains.rd.framework.IProtocol) {
    val synchronizationModel = RdAsyncDocumentModel(protocol)
}

class Solution(protocol: com.jetbrains.rd.framework.IProtocol) {
    val documentsOperationModel = DocumentsOperationModel(protocol)
}

class ClientFlowModel {
    val rdClipboardChange = com.jetbrains.rd.util.reactive.Signal<RdClipboardChange>()
}

abstract class MarkupModelExtension

data class HighlighterModel(val id: Long, val start: Int, val end: Int, val layer: Int, val textAttributesKey: String?, val documentVersion: RdDocumentVersion?)

data class HighlighterList(val highlighters: List<HighlighterModel>)

data class HighlighterIdList(val ids: List<Long>)

data class MarkupDumpInfo(val ids: HighlighterIdList, val count: Int, val documentVersion: RdDocumentVersion?)

class MarkupDiagnostics : MarkupModelExtension() {
    val isDebugMode = com.jetbrains.rd.util.reactive.OptProperty<Boolean>()
    /**
     * The handler set on these calls is only stored in this stub and nothing invokes it. rd's
     * RdCall runs its handler when the other side sends a request.
     */
    val dumpAllHighlighters = com.jetbrains.rd.framework.impl.RdCall<Unit, HighlighterList>()
    val dumpMarkupInfo = com.jetbrains.rd.framework.impl.RdCall<Unit, MarkupDumpInfo>()
}

enum class FileHighlightingSettingState { SKIP_HIGHLIGHTING, SKIP_INSPECTION, ESSENTIAL, FORCE_HIGHLIGHTING, NONE }

data class FileHighlightingSettingModel(val state: FileHighlightingSettingState)

class RdDaemonModel {
    val settings = com.jetbrains.rd.util.reactive.OptProperty<FileHighlightingSettingModel>()
}

/** A markup model as the guest sees it: its extensions, its daemon settings and the highlighters sent to it. */
class RdMarkupModel(val extensions: List<MarkupModelExtension>) {
    val daemon = RdDaemonModel()
    val highlighters = com.jetbrains.rd.util.reactive.Signal<HighlighterList>()
}

data class LxSize(val width: Int, val height: Int)

data class LxPoint(val x: Float, val y: Float)

data class LxCursor(val type: Int, val name: String)

abstract class LxInputEvent

class LxMouseEvent(val id: Int, val x: Int, val y: Int, val button: Int, val modifiers: Int, val clickCount: Int) : LxInputEvent()

class LxKeyEvent(val id: Int, val keyCode: Int, val keyChar: Char, val modifiers: Int) : LxInputEvent()

/** A remotely drawn component: its window's state both ways, the guest's input, and the drawing sent to the guest. */
open class LxAbstractComponent {
    val size = com.jetbrains.rd.util.reactive.OptProperty<LxSize>()
    val position = com.jetbrains.rd.util.reactive.OptProperty<LxPoint>()
    val visible = com.jetbrains.rd.util.reactive.Property(false)
    val cursor = com.jetbrains.rd.util.reactive.OptProperty<LxCursor>()
    val renderedScale = com.jetbrains.rd.util.reactive.Property(1f)
    val inputEvents = com.jetbrains.rd.util.reactive.Signal<LxInputEvent>()
    val drawOperations = com.jetbrains.rd.util.reactive.Signal<List<LxDrawOperation>>()
}

class LxImage(val id: Int, val width: Int, val height: Int, val pixels: IntArray, val forceHidpi: Boolean)

abstract class LxDrawCommand

class LxClearStateCommand : LxDrawCommand()

class LxShapeCommand(val shape: java.awt.Shape, val fill: Boolean) : LxDrawCommand()

class LxStringCommand(val text: String, val x: Float, val y: Float) : LxDrawCommand()

class LxImageCommand(val image: LxImage, val x: Int, val y: Int, val width: Int, val height: Int) : LxDrawCommand()

class LxCopyAreaCommand(val x: Int, val y: Int, val width: Int, val height: Int, val dx: Int, val dy: Int) : LxDrawCommand()

/** A command with the graphics state that changed since the previous one, as (name, value) pairs. */
class LxDrawOperation(val command: LxDrawCommand, val stateChanges: List<Pair<String, Any?>>)

enum class RdToolWindowAccessLevel { Disabled, Readonly, FullAccess }
