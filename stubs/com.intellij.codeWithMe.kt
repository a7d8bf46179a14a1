// Stand-in for the host IDE's client ids (com.intellij.codeWithMe): the id of the client a call runs for.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
    companion object {
        @JvmStatic
        val localId = ClientId("Host")

        private val currentId = ThreadLocal<ClientId?>()

        @JvmStatic
        val current: ClientId get() = currentId.get() ?: localId

        @JvmStatic
        fun isCurrentlyUnderLocalId(): Boolean = current == localId

        /** A coroutine context element that carries the current client id. */
        @JvmStatic
        fun coroutineContext(): kotlin.coroutines.CoroutineContext = ClientIdContextElement(current)

        @JvmStatic
        fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
            val previous = currentId.get()
            currentId.set(clientId)
            try {
                return action()
            } finally {
                currentId.set(previous)
            }
        }

        /** The service that keeps the current thread's client id. */
        @JvmStatic
        val cachedService: ClientIdService? = object : ClientIdService {
            override var clientIdValue: String?
                get() = currentId.get()?.value
                set(value) = currentId.set(value?.let(::ClientId))

            override fun isValid(clientId: ClientId?): Boolean = clientId != null
        }

        @JvmStatic
        val clientIdLogger = com.intellij.openapi.diagnostic.Logger.getInstance(ClientId::class.java)
    }
}

class ClientIdContextElement(val clientId: ClientId) : kotlin.coroutines.AbstractCoroutineContextElement(Key) {
    companion object Key : kotlin.coroutines.CoroutineContext.Key<ClientIdContextElement>
}

interface ClientIdService {
    var clientIdValue: String?
    fun isValid(clientId: ClientId?): Boolean
}
