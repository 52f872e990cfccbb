/*
 * Provides `inject` overloads that all delegate to `injectImpl` and differ in whether a default is
 * passed and whether it is treated as a factory. Also provides `mergeProps` overloads that fold
 * several prop sources into one fresh map through `mergeProp`, in argument order and skipping
 * nulls, then wrap the result in a UTSJSONObject.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * With no default, the last flag is false and the result may be null.
 */
@JvmName("injectWithoutGeneric") public fun inject(key: String): Any? {
    return injectImpl(key = key, defaultValue = null, treatDefaultAsFactory = false, _if_61dc7197df6cd56df889325116ed67195feea7c6_compat = false);
}
public inline fun <reified T> inject(key: String): T? {
    return injectImpl(key = key, defaultValue = null, treatDefaultAsFactory = false, _if_61dc7197df6cd56df889325116ed67195feea7c6_compat = false) as T?;
}
/**
 * With a plain default, the last flag is true and the result is cast to T unchecked.
 */
public fun <T> inject(key: String, defaultValue: T): T {
    return injectImpl(key = key, defaultValue = defaultValue, treatDefaultAsFactory = false, _if_61dc7197df6cd56df889325116ed67195feea7c6_compat = true) as T;
}
/**
 * The lambda itself is passed on, and `treatDefaultAsFactory` is forwarded to decide how
 * `injectImpl` handles it.
 */
public fun <T> inject(key: String, defaultValue: () -> T, treatDefaultAsFactory: Boolean): T {
    return injectImpl(key = key, defaultValue = defaultValue, treatDefaultAsFactory = treatDefaultAsFactory, _if_61dc7197df6cd56df889325116ed67195feea7c6_compat = true) as T;
}
/**
 * Each argument is merged into the same map after the ones before it, so `mergeProp` decides how
 * clashing keys resolve.
 */
public fun mergeProps(vararg spreadArgs: UTSJSONObject?): UTSJSONObject {
    var ret: Map<String, Any> = Map();
    for (toMerge in spreadArgs) {
        if (toMerge != null) {
            mergeProp(ret, toMerge.toMap());
        }
    }
    return UTSJSONObject(ret);
}
public fun mergeProps(firstArg: Map<String, Any>, vararg spreadArgs: UTSJSONObject?): UTSJSONObject {
    var ret: Map<String, Any> = Map();
    mergeProp(ret, firstArg);
    for (toMerge in spreadArgs) {
        if (toMerge != null) {
            mergeProp(ret, toMerge.toMap());
        }
    }
    return UTSJSONObject(ret);
}
public fun mergeProps(firstArg: UTSJSONObject, vararg spreadArgs: Map<String, Any>?): UTSJSONObject {
    var ret: Map<String, Any> = Map();
    mergeProp(ret, firstArg.toMap());
    for (toMerge in spreadArgs) {
        if (toMerge != null) {
            mergeProp(ret, toMerge);
        }
    }
    return UTSJSONObject(ret);
}
/**
 * Arguments that are neither a UTSJSONObject nor a Map are ignored, and maps are cast unchecked to
 * String keys.
 */
public fun mergeProps(vararg spreadArgs: Any?): UTSJSONObject {
    var ret: Map<String, Any> = Map();
    for (toMerge in spreadArgs) {
        if (toMerge != null) {
            if (toMerge is UTSJSONObject) {
                mergeProp(ret, toMerge.toMap());
            } else if (toMerge is Map<*, *>) {
                mergeProp(ret, toMerge as Map<String, Any>);
            }
        }
    }
    return UTSJSONObject(ret);
}

/**
 * Goes through `toRaw` to a Collection, so the resulting array has nullable elements.
 */
public inline fun <reified T> UTSArray<T>.toTypedArray(): Array<T?> {
    val list = this;
    return (toRaw(list) as Collection<T>).toTypedArray<T?>();
}
