package com.jetbrains.rdserver.certificate

import java.io.File

/** The listening sockets on a port, read from the kernel's socket tables (Linux): their ports and inodes. */
internal class PortCheckAction(private val port: Int) {
  fun run(): List<Int> = listeningSockets().filter { it.first == port }.map { it.first }

  companion object {
    private const val LISTEN = "0A"

    fun listeningSockets(): List<Pair<Int, String>> = listOf("/proc/net/tcp", "/proc/net/tcp6").map(::File).filter { it.exists() }
      .flatMap { it.readLines().drop(1) }
      .map { it.trim().split(Regex("\\s+")) }
      .filter { it.size > 9 && it[3] == LISTEN }
      .map { it[1].substringAfterLast(':').toInt(16) to it[9] }
  }
}
