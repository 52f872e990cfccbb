/*
 * Selects registered activity callbacks for a page. filterCategory walks the global
 * callback-to-route map and keeps each callback whose route is null or equals the given route and
 * which is an instance of the requested class. Each getter fixes that class for one kind of
 * callback.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.IUniActivityCallback
import io.dcloud.uts.UTSAndroidV2Impl

object UniActivityCallbackUtil {

    fun <T : IUniActivityCallback?> filterCategory(
        pageRoute: String?,
        clazz: Class<T>
    ): ArrayList<T> {
        val mutableActivityCBLs = ArrayList<T>()
        UTSAndroidV2Impl.getDoActivityCallbackMap().forEach { (k, v) ->
            // k is callback  v is pageRoute
            if (v == null || v == pageRoute) {
                if (clazz.isInstance(k)) {
                    clazz.cast(k)?.let {
                        mutableActivityCBLs.add(it)
                    }
                }
            }
        }
        // Entries keep the map's iteration order, and each call builds a new list.
        return mutableActivityCBLs
    }

    fun getLifeCycleCbLs(pageRoute: String): ArrayList<UniActivityLifeCycleCallback> {
        return filterCategory(pageRoute, UniActivityLifeCycleCallback::class.java);
    }

    fun getActivityCBLs(pageRoute: String): ArrayList<UniActivityCallback> {
        return filterCategory(pageRoute, UniActivityCallback::class.java);
    }

    fun getKeyEventCBLs(pageRoute: String): ArrayList<UniActivityKeyEventCallback> {
        return filterCategory(pageRoute, UniActivityKeyEventCallback::class.java);
    }


    fun getComponentCBLs(pageRoute: String): ArrayList<UniActivityComponentCallback> {
        return filterCategory(pageRoute, UniActivityComponentCallback::class.java);
    }

    fun getWindowCBLs(pageRoute: String): ArrayList<UniActivityWindowCallback> {
        return filterCategory(pageRoute, UniActivityWindowCallback::class.java);
    }

}
