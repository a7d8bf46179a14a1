package com.jetbrains.rdserver.actions

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class DefaultBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
  companion object

  // Holds, per slot, a lazily bootstrapped call site or the linkage error its bootstrap failed with.
  private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
  ) {
    fun get(): Any? {
      // A failed bootstrap is cached, so every later call through this slot rethrows the same
      // LinkageError instance and the bootstrap is not retried.
      if (error != null) throw error
      return value
    }

    companion object {
      /**
       * The array size caps the slot numbers. The site methods here use 3 through 24.
       */
      val cells = AtomicReferenceArray<CallSiteLinkage?>(25)

      // The first result stored in a slot wins; later ones are dropped.
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        // compareAndSet stores only into an empty slot, so when two threads bootstrap the same
        // site at once, both end up using whichever result landed first. Reading the slot back
        // returns that winner, and it is never null because this call or an earlier one has filled
        // it.
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells[cell]!!
      }

      @JvmStatic
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val result = bootstrap.invokeWithArguments(*arguments)
          val callSite = result as? CallSite ?: throw ClassCastException()
          // arguments[2] is the expected MethodType. Rejecting a target of any other type here
          // means a later invokeExact cannot fail on a type mismatch.
          if (callSite.target.type() != arguments[2]) throw WrongMethodTypeException()
          return callSite
        }
        catch (error: Error) {
          throw error
        }
        catch (cause: Throwable) {
          throw BootstrapMethodError(cause)
        }
      }

      @JvmStatic
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          // The bootstrap must take at least two parameters, and the first must be a Lookup.
          // Anything else fails as BootstrapMethodError before it is invoked.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          // Passing the result through identity for the class in arguments[2] checks that it is an
          // instance of that class, unboxing it when the class is primitive. A mismatch throws,
          // and the catch below wraps it in BootstrapMethodError.
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        }
        catch (error: Error) {
          throw error
        }
        catch (cause: Throwable) {
          throw BootstrapMethodError(cause)
        }
      }

      fun failure(cause: ReflectiveOperationException): LinkageError {
        // If the reflective exception already wraps a LinkageError, that error is returned as is.
        // Otherwise the exception is mapped to the matching error, for example
        // NoSuchFieldException to NoSuchFieldError. The new error's cause is the wrapped cause, or
        // the exception itself when there is none.
        val linked = cause.cause as? LinkageError
        return linked
               ?: ((when (cause) {
                 is IllegalAccessException -> IllegalAccessError(cause.message)
                 is NoSuchMethodException -> NoSuchMethodError(cause.message)
                 is NoSuchFieldException -> NoSuchFieldError(cause.message)
                 else -> IncompatibleClassChangeError(cause.message)
               }).also { (cause.cause ?: cause).let(it::initCause) })
      }

      // Rethrows any throwable as it is; the return type only lets callers write "throw pass(...)".
      @JvmStatic
      fun pass(cause: Throwable): RuntimeException {
        // Kotlin has no checked exceptions, so checked throwables also leave here unwrapped. This
        // function never returns normally.
        throw cause
      }
    }
  }

  private fun exceptionSiteType(): MethodType {
    // Describes (Object, long, long) returning RuntimeException. The invokeExact calls in the
    // exceptionSite methods pass exactly these static types and cast to RuntimeException. Changing
    // either side alone makes invokeExact throw WrongMethodTypeException.
    val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(RuntimeException::class.java, parameters)
  }

  private fun exceptionSite2(value0: Any?, value1: Long, value2: Long): RuntimeException {
    // Each site method owns one slot in cells. Indices must stay distinct and below the array size
    // of 25. Two sites sharing a slot would run each other's call site, and that fails the exact
    // type check on every call.
    val cell = 3
    var linked = CallSiteLinkage.cells[cell]
    // Several threads may pass this check together and each run the bootstrap. keep makes sure
    // they all proceed with the single stored result.
    if (null === linked) {
      linked = try {
        // The lookup is created inside this class, so the bootstrap resolves names with this
        // class's access rights.
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        // Caching the failure means later calls fail quickly with the same error instead of
        // bootstrapping again.
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      // The cast to CallSite holds because site returns only a CallSite whose target type has
      // already been checked against exceptionSiteType.
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      // pass rethrows whatever the target threw without wrapping it, so callers see the original
      // exception type. The throw here only satisfies the compiler.
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite3(value0: Any?, value1: Long, value2: Long): RuntimeException {
    // Same linking scheme as exceptionSite2, using slot 4.
    val cell = 4
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite4(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 5
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Links against stringSiteType rather than exceptionSiteType. The invokeExact below passes two
   * longs and casts to String, so that type must be (long, long) returning String.
   */
  private fun stringSite5(value0: Long, value1: Long): String {
    // Slot 6 lies between the exception sites' slots 5 and 7. Slot numbers follow the order of the
    // site methods, not their kind.
    val cell = 6
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          stringSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      // Two arguments here against three in the exception sites. This must stay in step with
      // stringSiteType, or invokeExact fails on every call.
      return (linked.get() as CallSite).target.invokeExact(value0, value1) as String
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite6(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 7
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite7(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 8
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite8(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 9
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite9(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 10
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite10(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 11
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite11(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 12
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite12(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 13
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite13(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 14
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite14(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 15
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite15(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 16
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite16(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 17
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  /**
   * Same scheme as stringSite5, using slot 18.
   */
  private fun stringSite17(value0: Long, value1: Long): String {
    val cell = 18
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          stringSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1) as String
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite18(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 19
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite19(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 20
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite20(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 21
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite21(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 22
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite22(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 23
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }

  private fun exceptionSite23(value0: Any?, value1: Long, value2: Long): RuntimeException {
    val cell = 24
    var linked = CallSiteLinkage.cells[cell]
    if (null === linked) {
      linked = try {
        CallSiteLinkage.keep(cell, CallSiteLinkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "\u00fe",
          exceptionSiteType()),
          null
        )
      }
      catch (error: LinkageError) {
        CallSiteLinkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(value0, value1, value2) as RuntimeException
    }
    catch (error: Throwable) {
      throw CallSiteLinkage.pass(error)
    }
  }
}
