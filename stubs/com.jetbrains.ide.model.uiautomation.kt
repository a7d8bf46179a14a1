// Stand-in for the protocol's generated UI models (com.jetbrains.ide.model.uiautomation): plain classes with what the code uses.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.ActionPresentationModel

data class BeBackendIdeAction(val actionId: String, val presentation: ActionPresentationModel)

/** A Swing component drawn remotely, by its lux id. */
class BeneluxView(val luxId: Int) : BeControl()

/** A component shown through the projector, by its id, with its sizes. */
class BeProjectorView(val id: Int, val properties: ComponentPropertiesModel) : BeControl()

class ComponentPropertiesModel {
    val minimumSize = com.jetbrains.rd.util.reactive.OptProperty<DimensionModel>()
    val maximumSize = com.jetbrains.rd.util.reactive.OptProperty<DimensionModel>()
    val preferredSize = com.jetbrains.rd.util.reactive.OptProperty<DimensionModel>()
}

data class DimensionModel(val width: Int, val height: Int)

abstract class BeControl {
    val dataId = com.jetbrains.rd.util.reactive.Property<String?>(null)
    val cursor = com.jetbrains.rd.util.reactive.Property<BeCursor?>(null)
    open val children: List<BeControl> get() = emptyList()
}

enum class BeCursor { HAND }

class BeSpacer : BeControl()

class BeLabel(val isHtml: Boolean) : BeControl() {
    val text = com.jetbrains.rd.util.reactive.Property("")
    val icon = com.jetbrains.rd.util.reactive.Property<com.jetbrains.rd.ide.model.IconModel?>(null)
}

class BeMargin(val content: BeControl, val left: Int, val top: Int, val right: Int, val bottom: Int) : BeControl() {
    override val children: List<BeControl> get() = listOf(content)
}

enum class GridOrientation { Horizontal, Vertical }

class BeSeparator(val orientation: GridOrientation) : BeControl()

class BeActionButton(val actionId: String?, val text: String?) : BeControl()

class BeContextAction(val action: BeBackendIdeAction, val shortcut: String?)

class BeContextActionBehavior(val content: BeControl) : BeControl() {
    val actions = ArrayList<BeContextAction>()
    override val children: List<BeControl> get() = listOf(content)
}

class BeScrollPane(val content: BeControl) : BeControl() {
    override val children: List<BeControl> get() = listOf(content)
}

class BeTab(val tabName: BeLabel, val isCloseable: Boolean, val content: BeControl) : BeControl() {
    override val children: List<BeControl> get() = listOf(content)
}

enum class BeSpeedSearch { ENABLED_FILTER_AUTO, ENABLED_HIGHLIGHT }

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION }

class BeTreeGridConfiguration {
    val speedSearch = com.jetbrains.rd.util.reactive.Property<BeSpeedSearch?>(null)
    val infiniteCycleScroll = com.jetbrains.rd.util.reactive.Property(false)
    val autoScroll = com.jetbrains.rd.util.reactive.Property<BeScrollSettings?>(null)
    val selectOnMouseOver = com.jetbrains.rd.util.reactive.Property(false)
}

class BeTreeGridLine(val cells: List<BeControl> = emptyList()) : BeControl() {
    val isSelected = com.jetbrains.rd.util.reactive.Property(false)
    override val children = com.jetbrains.rd.util.reactive.ViewableList<BeTreeGridLine>()
}

class BeTreeGrid : BeControl() {
    val fakeRoot = BeTreeGridLine()
    val configuration = BeTreeGridConfiguration()
    val mouseClicked = com.jetbrains.rd.util.reactive.Signal<Unit>()
    val enter = com.jetbrains.rd.util.reactive.Signal<Unit>()
    override val children: List<BeControl> get() = listOf(fakeRoot)
}

enum class DialogResult { OK, CANCEL }

open class BeAbstractPopup(val content: BeControl) {
    val result = com.jetbrains.rd.util.reactive.Property<DialogResult?>(null)
}

enum class BeComponentPosition {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT, UNDEFINED
}

abstract class BePopupContext

class BeMousePositionPopupContext : BePopupContext()

class BePopupPoint(val ownerId: String, val ownerPosition: BeComponentPosition, val contentPosition: BeComponentPosition) : BePopupContext()
