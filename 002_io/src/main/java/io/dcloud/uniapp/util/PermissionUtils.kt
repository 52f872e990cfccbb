/*
 * Requests Android runtime permissions and routes the outcome to a PermissionCallback.
 * requestPermission and requestPermissions first run checkPermission and report already-granted
 * permissions right away. On API 23+ they then take a fresh request code, store the callback under
 * that code and ask the Activity to request the rest. The Activity's own
 * onRequestPermissionsResult must be forwarded to this object's onRequestPermissionsResult, which
 * finds the callback by code, sorts each result and then removes the entry.
 */
package io.dcloud.uniapp.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 权限请求工具
 */
object PermissionUtils {
    /**
     * incrementAndGet makes the first code 1 and gives each concurrent request its own code.
     */
    private val requestCode by lazy { AtomicInteger() }
    /**
     * A callback stays here until its result is handled, and a null callback is never stored.
     */
    private val request by lazy { ConcurrentHashMap<Int, PermissionCallback?>() }

    /**
     * 权限请求!
     * @param ctx Activity
     * @param permission String
     * @param callback PermissionCallback?
     */
    fun requestPermission(ctx: Activity, permission: String, callback: PermissionCallback?) {
        if (checkPermission(ctx, permission)) {
            // An already-granted permission is reported synchronously, with no system dialog.
            callback?.onGranted(arrayOf(permission))
            callback?.isAllGranted(true)
            return
        } else {
            // Below API 23 checkPermission returns true, so this branch is not reached there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val code = requestCode.incrementAndGet()
                if (callback != null) {
                    request[code] = callback
                }
                ctx.requestPermissions(arrayOf(permission), code)
            }
        }
    }

    /**
     * 权限请求!
     * @param ctx Activity
     * @param permissions Array<String>
     * @param callback PermissionCallback?
     */
    fun requestPermissions(ctx: Activity, permissions: Array<String>, callback: PermissionCallback?) {
        //预先检查权限分组权限
        val map = permissions.groupBy(
            keySelector = { res -> if (checkPermission(ctx, res)) "granted" else "not granted" }
        )
        // With ["CAMERA", "LOCATION"] and only CAMERA granted, onGranted(["CAMERA"]) fires now and
        // only LOCATION is requested. isAllGranted is not called until the result arrives.
        val granted = map["granted"]
        if (granted != null) {
            if (granted.isNotEmpty()) {
                callback?.onGranted(granted.toTypedArray())
            }
            if (permissions.size == granted.size) {
                callback?.isAllGranted(true)
                return
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val code = requestCode.incrementAndGet()
            if (callback != null) {
                request[code] = callback
            }
            // Only ungranted permissions are requested, so the later result arrays hold just
            // those.
            val notGranted = map["not granted"]
            if (notGranted != null) {
                ctx.requestPermissions(notGranted.toTypedArray(), code)
            }
        }
    }

    /**
     * 检查权限！
     * @param ctx Activity
     * @param permission String
     * @return Boolean
     */
    fun checkPermission(ctx: Activity, permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * 检查多个权限！
     * @param ctx Activity
     * @param permissions Array<String>
     * @return Map<String, Boolean>
     */
    fun checkPermissions(ctx: Activity, permissions: Array<String>): Map<String, Boolean> {
        // A repeated permission name keeps a single entry.
        val map = hashMapOf<String, Boolean>()
        permissions.forEach {
            map[it] = checkPermission(ctx, it)
        }
        return map
    }

    /**
     * 请求回调！
     * @param ctx Activity
     * @param requestCode Int
     * @param permissions Array<String>
     * @param grantResults IntArray
     */
    fun onRequestPermissionsResult(
        ctx: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        val granted = arrayListOf<String>()
        val denied = arrayListOf<String>()
        val permanentDenied = arrayListOf<String>()

        // grantResults is read by the same index as permissions, so the two arrays must line up.
        permissions.forEachIndexed { index, it ->
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                granted.add(it)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A denial that the system no longer offers to explain is treated as permanent.
                if (ctx.shouldShowRequestPermissionRationale(it)) {
                    denied.add(it)
                } else {
                    permanentDenied.add(it)
                }
            } else {
                permanentDenied.add(it)
            }
        }
        // An unknown code yields null, so no callback fires, but the code is still removed.
        val callback = request[requestCode]
        if (granted.isNotEmpty()) {
            callback?.onGranted(granted.toTypedArray())
        }
        // Empty arrays mean the request was interrupted, so they report false.
        callback?.isAllGranted(permissions.isNotEmpty() && permissions.size == granted.size)
        // Callbacks fire in a fixed order: onGranted, isAllGranted, onDenied, then
        // onPermanentDenied.
        if (denied.isNotEmpty()) {
            callback?.onDenied(denied.toTypedArray())
        }
        if (permanentDenied.isNotEmpty()) {
            callback?.onPermanentDenied(permanentDenied.toTypedArray())
        }
        // After removal, a repeated result for the same code finds no callback.
        request.remove(requestCode)
    }
}
