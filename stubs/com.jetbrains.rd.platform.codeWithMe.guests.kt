// Stand-in for the host's guest termination (com.jetbrains.rd.platform.codeWithMe.guests).
package com.jetbrains.rd.platform.codeWithMe.guests

import com.jetbrains.codeWithMe.model.GuestTerminationReason

class GuestTerminationRequest(val reason: GuestTerminationReason, val message: String?)
