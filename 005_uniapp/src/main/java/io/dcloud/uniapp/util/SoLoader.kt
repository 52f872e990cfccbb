/*
 * Loads each native library in the name list at most once per process, checking a flag before and
 * inside a lock on the class object.
 */
package io.dcloud.uniapp.util

object SoLoader  {
    private val SO_NAME_LIST = arrayOf("uniappx")
    private var hasLoaded = false

    fun loadLibraryIfNeed() {
        if (hasLoaded) {
            return
        }
        synchronized(SoLoader::class.java) {
            if (!hasLoaded) {
                try {
                    println("trace_id:1962083c0fbe4fe473c3a7bea549e29cdcbb031d")
                    for (name in SO_NAME_LIST) {
                        System.loadLibrary(name)
                    }
                    // Set only after every library loads, so a thrown error leaves it false and
                    // the next call retries.
                    hasLoaded = true
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }
}
