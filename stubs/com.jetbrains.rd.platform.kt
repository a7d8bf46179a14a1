// Stand-in for the host's remote platform constants (com.jetbrains.rd.platform).
package com.jetbrains.rd.platform

object RdConstants {
    val notAllowedNameCharactersRegex = Regex("[^\\p{L}\\p{N} ._@'-]")
}
