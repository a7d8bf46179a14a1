/*
 * Lazily links call sites by running a static bootstrap method of BootstrapHost, then caches each
 * site, or the LinkageError raised while linking it, so later calls for that cell get the same
 * site or the same error. Both guard and exception go through site, which gets the bootstrap
 * handle from handle and passes it to link along with the lookup and the wanted method type. The
 * cell array must be large enough for every cell index a caller passes.
 */
package com.jetbrains.rdserver.ui

import com.jetbrains.rd.ide.model.BootstrapHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Links call sites through the bootstrap method of [BootstrapHost] and caches each one, or the error
 * raised while linking it, in its own cell. Cell 0 holds the guard site, cell 1 the bootstrap handle,
 * the remaining cells the exception sites.
 */
internal class CallSiteLinker(private val lookup: MethodHandles.Lookup, size: Int) {

    /**
     * Holds either a linked value or its linking error, so a failed link fails the same way on
     * every later call.
     */
    private class Linked(val value: Any?, val error: LinkageError?) {
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }
    }

    /**
     * A null slot means the cell is not linked yet.
     */
    private val cells = AtomicReferenceArray<Linked>(size)

    /** Calls the guard site; callers skip their work when it yields null. */
    fun guard(siteKey: Long, methodKey: Long): String? =
        site(GUARD_CELL, MethodType.methodType(String::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))
            .target.invokeWithArguments(siteKey, methodKey) as String?

    /** Passes [thrown] through the exception site at [cell] and returns the exception to throw instead. */
    fun <T : Throwable> exception(cell: Int, type: Class<T>, thrown: Any, siteKey: Long, methodKey: Long): T =
        type.cast(
            site(cell, MethodType.methodType(type, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))
                .target.invokeWithArguments(thrown, siteKey, methodKey)
        )

    private fun keep(cell: Int, value: Any?, error: LinkageError?): Linked {
        // Only the first result stored wins, and a thread that loses the race reads back the
        // winner's entry, so each cell has one outcome.
        cells.compareAndSet(cell, null, Linked(value, error))
        return cells.get(cell)
    }

    private fun site(cell: Int, type: MethodType): CallSite {
        var linked: Linked? = cells.get(cell)
        if (linked == null) {
            linked = try {
                // Two threads may both run the bootstrap here, but keep stores only one result.
                keep(cell, link(handle(), lookup, "", type), null)
            } catch (error: LinkageError) {
                // Failures are cached as well, so a cell is never linked twice.
                keep(cell, null, error)
            }
        }
        return linked.get() as CallSite
    }

    private fun handle(): MethodHandle {
        var linked: Linked? = cells.get(HANDLE_CELL)
        if (linked == null) {
            linked = try {
                keep(HANDLE_CELL, lookup.findStatic(BootstrapHost::class.java, "", BOOTSTRAP_TYPE), null)
            } catch (error: ReflectiveOperationException) {
                // Reflective exceptions become LinkageErrors, so every cached failure has the same
                // type.
                keep(HANDLE_CELL, null, failure(error))
            } catch (error: LinkageError) {
                keep(HANDLE_CELL, null, error)
            }
        }
        return linked.get() as MethodHandle
    }

    private fun link(bootstrap: MethodHandle, vararg arguments: Any): Any {
        try {
            val made = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite) {
                throw ClassCastException()
            }
            // The third argument is the requested MethodType, so a site whose target has a
            // different type is rejected.
            if (made.target.type() != arguments[2]) {
                throw WrongMethodTypeException()
            }
            return made
        } catch (error: Error) {
            // Errors pass through unchanged. Anything else, including the two exceptions thrown
            // just above, is wrapped in BootstrapMethodError, which site then caches.
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }
    }

    private fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
            return cause
        }
        // The default error is replaced by a more specific one for the three reflective types, so
        // a NoSuchMethodException becomes a NoSuchMethodError with the same message.
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
            error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
            error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
            error = NoSuchFieldError(thrown.message)
        }
        error.initCause(cause ?: thrown)
        return error
    }

    companion object {
        private const val GUARD_CELL = 0
        private const val HANDLE_CELL = 1

        /**
         * The parameter order matches the arguments that link is given: lookup, name, then type.
         */
        private val BOOTSTRAP_TYPE: MethodType = MethodType.methodType(
            CallSite::class.java,
            MethodHandles.Lookup::class.java,
            String::class.java,
            MethodType::class.java
        )
    }
}
