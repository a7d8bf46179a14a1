// Stand-in for the protocol's generated UI models (com.jetbrains.ide.model.uiautomation): plain classes with what the code uses.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.ActionPresentationModel

data class BeBackendIdeAction(val actionId: String, val presentation: ActionPresentationModel)

abstract class BeControl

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
