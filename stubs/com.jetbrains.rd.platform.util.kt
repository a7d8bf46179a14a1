// Stand-in for the host's remote platform utilities (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import java.security.MessageDigest
import java.security.cert.X509Certificate
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The SHA3-256 digest of the certificate's encoding, as upper-case hex pairs joined by colons. */
val X509Certificate.sha3Fingerprint: String
    get() = MessageDigest.getInstance("SHA3-256").digest(encoded).joinToString(":") { "%02X".format(it) }

/** A property kept in a holder's user data under a key of its own. */
fun <T> userData(): ReadWriteProperty<UserDataHolder, T?> = object : ReadWriteProperty<UserDataHolder, T?> {
    private var key: Key<T>? = null

    private fun key(property: KProperty<*>) = key ?: Key<T>(property.name).also { key = it }

    override fun getValue(thisRef: UserDataHolder, property: KProperty<*>): T? = thisRef.getUserData(key(property))

    override fun setValue(thisRef: UserDataHolder, property: KProperty<*>, value: T?) = thisRef.putUserData(key(property), value)
}

private val projectLifetimeKey = Key<com.jetbrains.rd.util.lifetime.LifetimeDefinition>("project lifetime")

/** The project's lifetime: it lives while the project is open. */
val com.intellij.openapi.project.Project.lifetime: com.jetbrains.rd.util.lifetime.Lifetime
    get() = synchronized(this) {
        getUserData(projectLifetimeKey) ?: com.jetbrains.rd.util.lifetime.LifetimeDefinition().also { putUserData(projectLifetimeKey, it) }
    }

/** The protocol framework's loggers, written through the host's loggers. */
object IdeaRdLoggerFactor : com.jetbrains.rd.util.ILoggerFactory {
    override fun getLogger(category: String): com.jetbrains.rd.util.Logger = object : com.jetbrains.rd.util.Logger {
        private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(category)

        override fun isEnabled(level: com.jetbrains.rd.util.LogLevel) = level >= com.jetbrains.rd.util.LogLevel.Info

        override fun log(level: com.jetbrains.rd.util.LogLevel, message: Any?, throwable: Throwable?) = when {
            level >= com.jetbrains.rd.util.LogLevel.Error -> logger.error(message.toString(), throwable)
            level == com.jetbrains.rd.util.LogLevel.Warn -> logger.warn(message.toString(), throwable)
            else -> logger.info(message.toString(), throwable)
        }
    }
}

/** The current client's session in the first open project that has one. */
fun com.intellij.openapi.client.ClientSessionsManager.Companion.getCurrentProjectSession(): com.intellij.openapi.client.ClientProjectSession =
    com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { getProjectSession(it) }
        ?: error("No project session for ${com.intellij.codeWithMe.ClientId.current}")

@JvmName("projectLifetime")
fun com.intellij.openapi.project.Project.getLifetime(): com.jetbrains.rd.util.lifetime.Lifetime = lifetime
