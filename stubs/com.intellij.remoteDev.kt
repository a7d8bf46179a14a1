// Stand-in for the host IDE's OS-level settings (com.intellij.remoteDev): no OS registry or policy file is set here.
package com.intellij.remoteDev

class OsRegistryConfigProvider(val configName: String) {
    class Value(val value: String)

    fun get(key: String): Value? = null

    fun `is`(key: String, defaultValue: Boolean): Boolean = get(key)?.value?.toBooleanStrictOrNull() ?: defaultValue
// Stand-in for the host IDE's OS-level settings (com.intellij.remoteDev): the stand-in host reads them from system properties.
package com.intellij.remoteDev

class OsRegistryConfigProvider(private val keyName: String) {
    class OsRegistrySystemSetting(val value: String)

    fun get(key: String): OsRegistrySystemSetting? = System.getProperty("$keyName.$key")?.let { OsRegistrySystemSetting(it) }
}
