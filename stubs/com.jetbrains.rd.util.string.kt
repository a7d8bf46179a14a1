// Stand-in for the protocol framework's printing (com.jetbrains.rd.util.string).
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
