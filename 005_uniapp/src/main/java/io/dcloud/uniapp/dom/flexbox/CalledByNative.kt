package io.dcloud.uniapp.dom.flexbox

/** Marks a member the native layout library calls, so it must keep its name and signature. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class CalledByNative
