// Stand-in for the host IDE's text utilities (com.intellij.openapi.util.text): an HTML builder.
package com.intellij.openapi.util.text

class HtmlBuilder {
    private val text = StringBuilder()

    fun append(value: String): HtmlBuilder = apply { text.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) }

    fun br(): HtmlBuilder = apply { text.append("<br/>") }

    override fun toString() = text.toString()
}
