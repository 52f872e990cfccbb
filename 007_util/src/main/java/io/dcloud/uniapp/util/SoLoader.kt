/*
 * Loads the native libraries in SO_NAME_LIST, skipping the work once a flag records success; the
 * flag is rechecked under a class lock so concurrent first calls load once.
 */
package io.dcloud.uniapp.util

object SoLoader {
    private var hasLoaded = false

    private val SO_NAME_LIST =
    arrayOf(
        "uniappx",
    )


    /**
     * Load so if has not loaded so
     */
    fun loadLibraryIfNeed() {
        if (hasLoaded) {
            return
        }

        synchronized(SoLoader::class.java) {
            if (!hasLoaded) {
                try {
                    println("trace_id:df75d3aa8d337cde78737d0f37878c1c697d60f5")
                    for (soName in SO_NAME_LIST) {
                        System.loadLibrary(soName)
                    }
                    // Set only after every library loads, so a failure leaves it false and the
                    // next call retries the whole list.
                    hasLoaded = true
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

}
