// Stand-in for the host's guest connection requests (com.jetbrains.codeWithMe.client).
package com.jetbrains.codeWithMe.client

class ClientRequest(val token: String)
