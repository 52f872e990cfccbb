/*
 * Decides whether the app runs on an emulator, first from Build fields, then from hardware: a
 * device with no default light sensor counts as one. getSingleInstance hands out one shared
 * instance, created on first use.
 */
package io.dcloud.uniapp.util.emulator

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build

/** Tells an emulator from a device by its build properties and missing hardware. */
class EmulatorCheckUtil private constructor() {

    companion object {
        private val instance by lazy { EmulatorCheckUtil() }

        @JvmStatic
        fun getSingleInstance(): EmulatorCheckUtil = instance
    }

    fun emulatorCheck(context: Context): Boolean {
        val fingerprint = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        // Fingerprint and model are lowercased first, but the other Build fields are matched
        // case-sensitively.
        val byBuild = fingerprint.startsWith("generic") || fingerprint.contains("emulator") ||
            fingerprint.contains("vbox") || model.contains("google_sdk") || model.contains("emulator") ||
            model.contains("android sdk built for") || Build.MANUFACTURER.contains("Genymotion") ||
            Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") ||
            Build.PRODUCT.contains("sdk") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        if (byBuild) return true
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // A missing SensorManager also yields true.
        return sensors?.getDefaultSensor(Sensor.TYPE_LIGHT) == null
    }
}
