/*
 * Collects the registered activity callbacks of a requested type that apply to a page.
 * filterCategory walks UTSAndroidV2Impl.doActivityCallbackMap, whose keys are callbacks and values
 * page routes, and keeps a key when its route is null or equals the given route and the key is an
 * instance of the class. Each getter below only fixes that class.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.IUniActivityCallback
import io.dcloud.uts.UTSAndroidV2Impl

object UniActivityCallbackUtil {

    fun <T : IUniActivityCallback> filterCategory(
        pageRoute: String?,
        callbackClass: Class<T>
    ): ArrayList<T> {
        val callbcks = ArrayList<T>()
        for ((key, value) in UTSAndroidV2Impl.doActivityCallbackMap) {
            // A null route matches any page, so entries {a to null, b to "p1", c to "p2"} with
            // pageRoute "p1" keep a and b; a null pageRoute keeps only null-route entries.
            if (value == null || value == pageRoute) {
                if (callbackClass.isInstance(key)) {
                    val activityCallback = callbackClass.cast(key)
                    if (activityCallback != null) {
                        callbcks.add(activityCallback)
                    }
                }
            }
        }
        return callbcks
    }

    fun getLifeCycleCbLs(pageRoute: String): ArrayList<UniActivityLifeCycleCallback> {
        return filterCategory<UniActivityLifeCycleCallback>(
            pageRoute, UniActivityLifeCycleCallback::class.java)
    }

    fun getActivityCBLs(pageRoute: String): ArrayList<UniActivityCallback> {
        return filterCategory<UniActivityCallback>(pageRoute, UniActivityCallback::class.java)
    }

    fun getKeyEventCBLs(pageRoute: String): ArrayList<UniActivityKeyEventCallback> {
        return filterCategory<UniActivityKeyEventCallback>(
            pageRoute, UniActivityKeyEventCallback::class.java)
    }

    fun getComponentCBLs(pageRoute: String): ArrayList<UniActivityComponentCallback> {
        return filterCategory<UniActivityComponentCallback>(
            pageRoute, UniActivityComponentCallback::class.java)
    }

    fun getWindowCBLs(pageRoute: String): ArrayList<UniActivityWindowCallback> {
        return filterCategory<UniActivityWindowCallback>(
            pageRoute, UniActivityWindowCallback::class.java)
    }
}
