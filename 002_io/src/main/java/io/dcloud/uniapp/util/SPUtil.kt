/*
 * Reads and writes string values in SharedPreferences, each name opening its own private store.
 * initialize must run first, or get and put throw IllegalStateException.
 */
package io.dcloud.uniapp.util

import android.content.Context

/** String values in SharedPreferences; each file name is its own store. */
object SPUtil {
    private const val DEFAULT_NAME = "dcloud_uniappx"
    private var context: Context? = null

    fun initialize(context: Context) {
        // The application context is kept, not the caller's own context.
        this.context = context.applicationContext
    }

    private fun prefs(name: String) =
        (context ?: throw IllegalStateException("SPUtil.initialize was not called"))
            .getSharedPreferences(name, Context.MODE_PRIVATE)

    @JvmStatic
    @JvmOverloads
    fun get(key: String, name: String = DEFAULT_NAME): String? = prefs(name).getString(key, null)

    @JvmStatic
    @JvmOverloads
    fun put(key: String, value: String?, name: String = DEFAULT_NAME) {
        // apply writes in the background, and a null value removes the key.
        prefs(name).edit().putString(key, value).apply()
    }
}
