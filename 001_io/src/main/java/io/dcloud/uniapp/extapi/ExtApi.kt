package io.dcloud.uniapp.extapi

import io.dcloud.uniapp.AsyncApiResult
import io.dcloud.uniapp.UniError
import io.dcloud.uts.IUTSObject
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UniCallbackWrapper

/** What an async API's success callback receives. */
interface AsyncApiSuccessResult : AsyncApiResult

/** The success result an API gets when its body resolves with null: errMsg "<name>:ok". */
open class AsyncApiSuccessResultImpl(override var errMsg: String) : AsyncApiSuccessResult

/**
 * Handed to an async API's body: resolve(result or null) ends the call with success, reject(error)
 * with failure. Only the first of the two counts.
 */
open class ApiExecutor(val resolve: (res: Any?) -> Unit, val reject: (err: UniError) -> Unit)

/** A check of an async API's options that runs before its body; a non-null error rejects the call. */
open class ApiProtocol(val validate: (options: Nothing) -> UniError?)

/**
 * Added by name with addInterceptor: invoke sees the options before the API's body runs, success,
 * fail and complete see the API's results before the caller's callbacks.
 */
open class Interceptor(
    open var invoke: ((options: Any?) -> Unit)? = null,
    open var success: ((res: Any?) -> Unit)? = null,
    open var fail: ((err: Any?) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null
) : UTSObject()

/** The interceptors of each API, by API name. */
val extApiInterceptors: Map<String, UTSArray<Interceptor>> = Map()

/** The callbacks registered through each on-API (e.g. onTabBarMidButtonTap), by API name. */
val onApiCallbacks: Map<String, UTSArray<Function<*>>> = Map()

/** Calls an options object's callback property (success, fail or complete) when it is set. */
private fun invokeOptionsCallback(options: Any?, name: String, res: Any?) {
    val callback = (options as? IUTSObject)?.get(name) as? Function<*> ?: return
    UniCallbackWrapper(callback).invoke(res)
}

/**
 * Runs one call of an async API: the interceptors' invoke, the protocols, then the body; the
 * executor it hands the body reports to the interceptors, then to the options' callbacks, then to
 * onSuccess.
 */
fun invokeAsyncApi(
    name: String,
    body: (Any?, ApiExecutor) -> Unit,
    protocols: UTSArray<ApiProtocol>?,
    options: Any?,
    onSuccess: ((res: AsyncApiSuccessResult) -> Unit)? = null
) {
    val interceptors = ArrayList(extApiInterceptors[name] ?: emptyList<Interceptor>())
    var settled = false
    val executor = ApiExecutor(
        resolve = fun(res: Any?) {
            if (settled) return
            settled = true
            val result = res as? AsyncApiSuccessResult ?: AsyncApiSuccessResultImpl("$name:ok")
            interceptors.forEach { it.success?.invoke(result) }
            interceptors.forEach { it.complete?.invoke(result) }
            invokeOptionsCallback(options, "success", result)
            invokeOptionsCallback(options, "complete", result)
            onSuccess?.invoke(result)
        },
        reject = fun(err: UniError) {
            if (settled) return
            settled = true
            if (err.errSubject.isEmpty()) {
                err.errSubject = "uni-$name"
            }
            interceptors.forEach { it.fail?.invoke(err) }
            interceptors.forEach { it.complete?.invoke(err) }
            invokeOptionsCallback(options, "fail", err)
            invokeOptionsCallback(options, "complete", err)
        }
    )
    interceptors.forEach { it.invoke?.invoke(options) }
    for (protocol in protocols ?: emptyList<ApiProtocol>()) {
        @Suppress("UNCHECKED_CAST")
        val error = (protocol.validate as (Any?) -> UniError?)(options)
        if (error != null) {
            executor.reject(error)
            return
        }
    }
    body(options, executor)
}

/**
 * Makes an async API of T, a function of the options returning a promise, from its body
 * (options, executor).
 */
@Suppress("UNCHECKED_CAST")
fun <T> defineAsyncApi(name: String, fn: (Nothing, ApiExecutor) -> Unit, protocols: UTSArray<ApiProtocol>? = null): T {
    val body = fn as (Any?, ApiExecutor) -> Unit
    val api = fun(options: Any?): UTSPromise<AsyncApiSuccessResult> {
        return UTSPromise { resolve, reject ->
            val settling = fun(opts: Any?, executor: ApiExecutor) {
                val rejecting = ApiExecutor(executor.resolve, fun(err: UniError) {
                    executor.reject(err)
                    reject(err)
                })
                for (protocol in protocols ?: emptyList<ApiProtocol>()) {
                    val error = (protocol.validate as (Any?) -> UniError?)(opts)
                    if (error != null) {
                        rejecting.reject(error)
                        return
                    }
                }
                body(opts, rejecting)
            }
            invokeAsyncApi(name, settling, null, options, resolve)
        }
    }
    return api as T
}

/** A sync API is its function, called as is. */
fun <T> defineSyncApi(name: String, fn: T): T {
    return fn
}

/**
 * Makes an on-API: calling it registers the callback under the name (invokeOnCallback calls it
 * later), then runs fn.
 */
fun defineOnApi(name: String, fn: () -> Unit): (callback: Function<*>) -> Unit {
    return fun(callback: Function<*>) {
        var callbacks = onApiCallbacks[name]
        if (callbacks == null) {
            callbacks = UTSArray()
            onApiCallbacks[name] = callbacks
        }
        callbacks.push(callback)
        fn()
    }
}

/** Calls every callback registered under the on-API name with the arguments spread. */
fun invokeOnCallback(name: String, args: UTSArray<Any?>) {
    val callbacks = onApiCallbacks[name] ?: return
    for (callback in ArrayList(callbacks)) {
        UniCallbackWrapper(callback).invoke(args.toTypedArray())
    }
}

/** Forgets the interceptors and on-API callbacks when the app exits. */
fun clearExtApi() {
    extApiInterceptors.clear()
    onApiCallbacks.clear()
}
