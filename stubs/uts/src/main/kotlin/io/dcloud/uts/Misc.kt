// Stands in for the runtime library's small types: UTSPromise, UniCallbackWrapper, the source-map types and
// UTSEnumInt, and the helper that calls a Kotlin function value with as many arguments as it takes.
package io.dcloud.uts

/** Calls a function value with the first N of the arguments, N being its arity (missing ones are null). */
@Suppress("UNCHECKED_CAST")
internal fun callFunction(f: Function<*>, args: List<Any?>): Any? {
    fun a(i: Int) = args.getOrNull(i)
    return when (f) {
        is Function0<*> -> f()
        is Function1<*, *> -> (f as Function1<Any?, Any?>)(a(0))
        is Function2<*, *, *> -> (f as Function2<Any?, Any?, Any?>)(a(0), a(1))
        is Function3<*, *, *, *> -> (f as Function3<Any?, Any?, Any?, Any?>)(a(0), a(1), a(2))
        is Function4<*, *, *, *, *> -> (f as Function4<Any?, Any?, Any?, Any?, Any?>)(a(0), a(1), a(2), a(3))
        is Function5<*, *, *, *, *, *> -> (f as Function5<Any?, Any?, Any?, Any?, Any?, Any?>)(a(0), a(1), a(2), a(3), a(4))
        is Function6<*, *, *, *, *, *, *> -> (f as Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?>)(a(0), a(1), a(2), a(3), a(4), a(5))
        else -> throw IllegalArgumentException("not callable: $f")
    }
}

/** JS Promise: the executor runs at once; `resolve` settles it (later calls are ignored). */
class UTSPromise<T>(executor: (resolve: (value: T) -> Unit) -> Unit) {
    private var settled = false

    init {
        runReportingErrors { executor { if (!settled) settled = true } }
    }

    /** With `reject` as well, which settles it too. */
    @Suppress("UNCHECKED_CAST")
    constructor(executor: (resolve: (value: T) -> Unit, reject: (reason: Any?) -> Unit) -> Unit) : this({ settle -> executor(settle) { settle(null as T) } })
}

/** An event-listener holder: calls the wrapped function until off(). */
open class UniCallbackWrapper(val holderFun: Function<*>) {
    var args: Map<String, Any?>? = null
    private var valid = true

    /** Calls the function with one argument. */
    fun invoke(arg: Any?): Any? = if (valid) callFunction(holderFun, listOf(arg)) else null

    /** Calls the function with the array spread as its arguments. */
    fun invoke(args: Array<out Any?>): Any? = if (valid) callFunction(holderFun, args.toList()) else null

    fun off() {
        valid = false
    }

    fun isValid(): Boolean = valid
}

interface IUTSSourceMap {
    fun `__$getOriginalPosition`(): UTSSourceMapPosition?
}

open class UTSSourceMapPosition(val name: String, val file: String, val line: Number, val column: Number)

/** An Int enum whose values combine bitwise. */
interface UTSEnumInt {
    val value: Int

    fun and(other: UTSEnumInt): Int = value and other.value

    fun or(other: UTSEnumInt): Int = value or other.value
}
