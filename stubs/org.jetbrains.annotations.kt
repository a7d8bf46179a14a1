// Stand-in for the host IDE's API annotations (org.jetbrains.annotations).
package org.jetbrains.annotations

object ApiStatus {
    annotation class Internal
}
