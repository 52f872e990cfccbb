/*
 * Root component created by VueApp.mount; its mount hook does nothing unless overridden.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.framework.UniApp
import io.dcloud.uniapp.runtime.UniNativeApp

open class VueAppComponent(instance : ComponentInternalInstance) : VueComponent(instance) {
    open fun mount(app: UniNativeApp, vueApp : VueApp,uniApp : UniApp){
    }

}
