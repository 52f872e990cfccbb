/*
 * Declares ten lifecycle hooks without default bodies, so every implementer must define each one,
 * if only as an empty body.
 */
package io.dcloud.uniapp.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives the page activity's lifecycle states, as ActivityStateRegistry dispatches them.
 */
interface IActivityStateListener {
    /**
     * Only this hook receives the Activity; keep it if later hooks need it.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?)
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    fun onBackPressed()
    fun onNewIntent(intent: Intent?)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
