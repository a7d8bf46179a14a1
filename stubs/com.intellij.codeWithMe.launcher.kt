// Stand-in for the host IDE's client launcher links (com.intellij.codeWithMe.launcher): a join link and the downloads it names.
package com.intellij.codeWithMe.launcher

import com.jetbrains.codeWithMe.model.LauncherSettings
import java.net.URI

class LaunchNameBase(val name: String) {
    companion object {
        @JvmStatic
        fun current() = LaunchNameBase(System.getProperty("idea.platform.prefix", "idea"))
    }
}

/** A join link: its query names the client's download and, optionally, the runtime's. */
class LauncherConnectionInfo(private val query: Map<String, String>) {
    fun resolve(settings: LauncherSettings) = LaunchParameters(query.getValue("clientUrl"), query["jreUrl"])

    class LaunchParameters(private val clientUrl: String, private val jreUrl: String?) {
        fun clientDownloadUrl(): String = clientUrl
        fun jreDownloadUrl(): String? = jreUrl
    }

    companion object {
        @JvmStatic
        fun fromUri(uri: URI) = LauncherConnectionInfo(
            (uri.rawFragment ?: uri.rawQuery).orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) })
    }
}
