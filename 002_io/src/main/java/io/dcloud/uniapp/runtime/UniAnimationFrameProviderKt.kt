/*
 * Top-level wrappers over the shared UniAnimationFrameProvider, compiled into the JVM class
 * UniAnimationFrameProviderKt; the no-argument overload drops the frame timestamp.
 */
@file:JvmName("UniAnimationFrameProviderKt")

package io.dcloud.uniapp.runtime

public fun requestAnimationFrame(callback: (Number) -> Unit): Number {
    return UniAnimationFrameProvider.instance.requestAnimationFrame(callback)
}

public fun requestAnimationFrame(callback: () -> Unit): Number {
    return UniAnimationFrameProvider.instance.requestAnimationFrame {
        callback.invoke()
    }
}

public fun cancelAnimationFrame(reqId: Number) {
    UniAnimationFrameProvider.instance.cancelAnimationFrame(reqId);
}
