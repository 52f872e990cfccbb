package io.dcloud.uniapp.ui

import io.dcloud.uniapp.interfaces.Invoker

/**
 * Holds a component class and the invokers of its annotated setters. The lookup is named a() by
 * its implementations; getInvoker() is the name components call.
 */
interface IComponentHolder {
    fun a(name: String?): Invoker?

    fun getInvoker(name: String?): Invoker? = a(name)
}
