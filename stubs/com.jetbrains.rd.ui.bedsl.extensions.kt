// Stand-in for the host's UI model traversal (com.jetbrains.rd.ui.bedsl.extensions).
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ViewableList

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): List<T> =
    children.flatMap { listOfNotNull(type.takeIf { t -> t.isInstance(it) }?.cast(it)) + it.descendantsOfType(type) }

/** Applies [action] to the descendants of [type] there are now and to those added while [lifetime] lives. */
fun <T : BeControl> BeControl.applyToLiveDescendantsOfType(type: Class<T>, lifetime: Lifetime, action: (T) -> Unit) {
    for (child in children.toList()) {
        if (type.isInstance(child)) action(type.cast(child))
        child.applyToLiveDescendantsOfType(type, lifetime, action)
    }
    (children as? ViewableList<*>)?.changes?.advise(lifetime) { (kind, child) ->
        if (kind == AddRemove.Add) {
            if (type.isInstance(child)) action(type.cast(child))
            (child as BeControl).applyToLiveDescendantsOfType(type, lifetime, action)
        }
    }
}
