package com.jetbrains.rdserver.certificate

import java.io.File
import java.nio.file.Files

/** The id of the process that listens on a port (Linux), found by its socket's inode among the processes' descriptors. */
internal class PortProbeAction(private val port: Int) {
  fun run(): Long? {
    val inodes = PortCheckAction.listeningSockets().filter { it.first == port }.map { "socket:[${it.second}]" }.toSet()
    if (inodes.isEmpty()) return null
    val processes = File("/proc").listFiles { file -> file.name.all(Char::isDigit) } ?: return null
    return processes.firstOrNull { process ->
      File(process, "fd").listFiles()?.any { fd -> runCatching { Files.readSymbolicLink(fd.toPath()).toString() in inodes }.getOrDefault(false) } == true
    }?.name?.toLong()
  }
}
