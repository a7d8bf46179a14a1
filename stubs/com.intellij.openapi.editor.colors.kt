// Stand-in for the host IDE's color keys (com.intellij.openapi.editor.colors).
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String) {
    companion object {
        @JvmStatic
        fun createTextAttributesKey(externalName: String) = TextAttributesKey(externalName)
    }
}
