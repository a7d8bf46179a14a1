// Stand-in for the host's remote drawing conversions (com.jetbrains.rd.platform.codeWithMe.lux): AWT values to lux models.
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point

fun Dimension.toLx() = LxSize(width, height)

fun Point.toLx() = LxPoint(x.toFloat(), y.toFloat())

fun Cursor.toLx() = LxCursor(type, name)
