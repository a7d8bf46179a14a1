package com.jetbrains.rdserver.actions

import java.awt.Point

/** A point given by a guest's client, such as where the guest's mouse is. */
class GuestPoint(x: Int, y: Int) : Point(x, y)
