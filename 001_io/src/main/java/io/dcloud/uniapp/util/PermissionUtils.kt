/*
 * Wraps Android runtime permission requests so that callers get results through a
 * PermissionCallback instead of handling them in the Activity. requestPermission and
 * requestPermissions first report permissions that are already granted, then ask the Activity for
 * the rest under a fresh request code. The callback is stored against that code until the host
 * Activity forwards its result to onRequestPermissionsResult. That method sorts each permission
 * into granted, denied or permanently denied, notifies the callback and removes the entry.
 * Callbacks stay in the map until the Activity forwards the result for their code.
 */
package io.dcloud.uniapp.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object PermissionUtils {

    /**
     * incrementAndGet hands out 1, 2, 3 and so on, so each request gets its own code even when
     * requests are made from several threads.
     */
    private val requestCode: AtomicInteger by lazy { AtomicInteger() }
    private val request: ConcurrentHashMap<Int, PermissionCallback> by lazy { ConcurrentHashMap() }

    fun requestPermission(ctx: Activity, permission: String, callback: PermissionCallback?) {
        // Below API 23 checkPermission always returns true, so on those versions every call ends
        // here.
        if (checkPermission(ctx, permission)) {
            callback?.onGranted(arrayOf(permission))
            callback?.isAllGranted(true)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val code = requestCode.incrementAndGet()
            // ConcurrentHashMap rejects null values
            if (callback != null) {
                request[code] = callback
            }
            ctx.requestPermissions(arrayOf(permission), code)
        }
    }

    fun requestPermissions(
        ctx: Activity,
        permissions: Array<String>,
        callback: PermissionCallback?,
    ) {
        // A group key is absent when no permission falls into it, which is why both lookups below
        // are null-safe.
        val grouped = permissions.groupBy {
            (if (checkPermission(ctx, it)) "granted" else "not granted")
        }

        grouped["granted"]?.let {
            if (it.isNotEmpty()) {
                callback?.onGranted(it.toTypedArray())
            }
            // With three permissions all granted, isAllGranted(true) fires and no system request
            // is made. With two of three granted, onGranted gets those two and the remaining one
            // is still requested, so onGranted can be called again from the result.
            if (permissions.size == it.size) {
                callback?.isAllGranted(true)
                return
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val code = requestCode.incrementAndGet()
            // ConcurrentHashMap rejects null values
            if (callback != null) {
                request[code] = callback
            }
            // Only the permissions that are not yet granted are sent to the system.
            grouped["not granted"]?.let {
                ctx.requestPermissions(it.toTypedArray(), code)
            }
        }
    }

    /**
     * Before API 23, permissions are granted at install time, so every permission counts as
     * granted.
     */
    fun checkPermission(ctx: Activity, permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * Duplicate names in the input collapse into one map key.
     */
    fun checkPermissions(ctx: Activity, permissions: Array<String>): Map<String, Boolean> {
        val map = HashMap<String, Boolean>()
        permissions.forEach {
            map[it] = checkPermission(ctx, it)
        }
        return map
    }

    fun onRequestPermissionsResult(
        ctx: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        val permanentDenied = ArrayList<String>()

        for (index in permissions.indices) {
            val permission = permissions[index]
            when {
                grantResults[index] == PackageManager.PERMISSION_GRANTED -> {
                    granted.add(permission)
                }
                // A denial for which the system would no longer show a rationale falls through to
                // the permanently denied list.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.shouldShowRequestPermissionRationale(permission) -> denied.add(
                    permission
                )
                else -> {
                    permanentDenied.add(permission)
                }
            }
        }

        // The callback is null when the request was made without one or the code is unknown, and
        // every call below is null-safe.
        val callback = request[requestCode]
        if (granted.isNotEmpty()) {
            callback?.onGranted(granted.toTypedArray())
        }
        // An empty permissions array reports false rather than true.
        callback?.isAllGranted(permissions.isNotEmpty() && permissions.size == granted.size)
        if (denied.isNotEmpty()) {
            callback?.onDenied(denied.toTypedArray())
        }
        if (permanentDenied.isNotEmpty()) {
            callback?.onPermanentDenied(permanentDenied.toTypedArray())
        }
        // The entry is removed after dispatch, so a repeated result for the same code reaches no
        // callback.
        request.remove(requestCode)
    }

}
