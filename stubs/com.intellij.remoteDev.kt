// Stand-in for the host IDE's OS-level settings (com.intellij.remoteDev): the stand-in host reads them from system properties.
package com.intellij.remoteDev

class OsRegistryConfigProvider(private val keyName: String) {
    class OsRegistrySystemSetting(val value: String)

    fun get(key: String): OsRegistrySystemSetting? = System.getProperty("$keyName.$key")?.let { OsRegistrySystemSetting(it) }

    fun `is`(key: String, defaultValue: Boolean): Boolean = get(key)?.value?.toBooleanStrictOrNull() ?: defaultValue
}
