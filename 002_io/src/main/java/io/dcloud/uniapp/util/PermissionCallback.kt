/*
 * Receives a permission request's outcome: granted, denied and permanently denied lists, plus an
 * all-granted flag.
 */
package io.dcloud.uniapp.util

/** Result of a PermissionUtils request. */
interface PermissionCallback {
    fun onGranted(permissions: Array<String>)
    fun onDenied(permissions: Array<String>)
    fun onPermanentDenied(permissions: Array<String>)
    fun isAllGranted(allGranted: Boolean)
}
