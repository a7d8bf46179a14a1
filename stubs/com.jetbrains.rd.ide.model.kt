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

enum class RdToolWindowAccessLevel { Disabled, Readonly, FullAccess }
