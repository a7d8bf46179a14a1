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
