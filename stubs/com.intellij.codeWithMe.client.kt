// Stand-in for the host IDE's client description (com.intellij.codeWithMe.client).
package com.intellij.codeWithMe.client

data class ClientInfo(val name: String, val version: String? = null)
