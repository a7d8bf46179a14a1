// Stand-in for the host IDE's client downloader (com.intellij.remoteDev.downloader): which download links are accepted.
package com.intellij.remoteDev.downloader

import java.net.URI

object CodeWithMeClientDownloader {
    /** A download link must be an https link to a host. */
    @JvmStatic
    fun isValidDownloadUrl(url: String): Boolean = runCatching { URI(url) }.getOrNull()?.let { it.scheme == "https" && !it.host.isNullOrEmpty() } ?: false
}
