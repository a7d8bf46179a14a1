/*
 * Caches, per numbered cell, either a linked value or the LinkageError raised while linking it,
 * and publishes each cell at most once. It also provides helpers that run a bootstrap handle and
 * check the call site it returns, convert reflective exceptions into linkage errors, and rethrow
 * any throwable unchanged.
 */
package com.jetbrains.rdserver.toolWindow

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class CallSiteLinker(val value: Any?, private val error: LinkageError?) {

  fun get(): Any? {
    // A stored error is thrown on every read, so a failed link keeps failing the same way.
    error?.let { throw error }
    return value
  }

  companion object {

    /**
     * Callers use cell numbers 0 through 20.
     */
    val cells: AtomicReferenceArray<CallSiteLinker?> = AtomicReferenceArray(21)

    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
      // The first holder stored wins; later calls for the same cell return that holder and drop
      // their own value and error.
      cells.compareAndSet(
        cell,
        null,
        CallSiteLinker(
          value,
          error
        )
      )
      return cells[cell]!!
    }

    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        val made = bootstrap.invokeWithArguments(
          *arguments
        )
        if (made !is CallSite) {
          throw ClassCastException()
        }
        // The third argument must be the expected MethodType, and the linked target's type has to
        // equal it exactly.
        if (made.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        return made
      } catch (error: Error) {
        // Errors escape unchanged; any other throwable is wrapped in BootstrapMethodError.
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    fun failure(thrown: ReflectiveOperationException): LinkageError {
      val cause = thrown.cause
      // A LinkageError cause is returned as is; otherwise the exception type selects the error,
      // with IncompatibleClassChangeError as the default.
      if (cause is LinkageError) {
        return cause
      }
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
      error.initCause(thrown.cause ?: thrown)
      return error
    }

    fun pass(exception: Throwable): RuntimeException {
      // Always throws its argument and never returns, so the return type only lets callers write
      // throw.
      throw exception
    }
  }
}
