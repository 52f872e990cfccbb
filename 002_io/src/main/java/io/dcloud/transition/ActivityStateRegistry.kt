/*
 * Keeps a set of activity lifecycle listeners and fans numbered events out to them: 1 create, 2
 * start, 3 resume, 4 pause, 5 stop, 6 destroy, 7 back pressed, 8 new intent, 9 activity result, 10
 * permission result. The set is created on first use, calls listeners in registration order, and
 * keeps a listener added twice only once.
 */
package io.dcloud.transition

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uniapp.interfaces.IActivityStateListener

class ActivityStateRegistry {

    private val listeners: MutableSet<IActivityStateListener> by lazy { LinkedHashSet() }

    fun addListener(listener: IActivityStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: IActivityStateListener){
        listeners.remove(listener)
    }

    /**
     * Events 1, 8, 9 and 10 pass their arguments in the listener method's order, and the types are
     * checked before each call. For example, dispatchEvent(9, 100, RESULT_OK, null) calls
     * onActivityResult(100, RESULT_OK, null). Codes outside 1 to 10 do nothing.
     */
    fun dispatchEvent(event: Int, vararg params: Any?) {
        listeners.forEach { listener ->
            when (event) {
                1 -> {
                    // The check runs before the first listener is called, so arguments of the
                    // wrong type throw before any listener hears the event. With no listeners
                    // registered, nothing is checked.
                    if (params.isNotEmpty()&&params[0] is Activity&&(params[1]==null||params[1] is Bundle)) {
                        listener.onCreate(params[0] as Activity, params[1] as Bundle?)
                    }else{
                        throw IllegalArgumentException("check your arguments, must be (activity: Activity, savedInstanceState: Bundle?)")
                    }
                }
                2 -> listener.onStart()
                3 -> listener.onResume()
                4 -> listener.onPause()
                5 -> listener.onStop()
                6 -> listener.onDestroy()
                7 -> listener.onBackPressed()
                8 -> {
                    if (params.isNotEmpty()&&(params[0]==null ||params[0] is Intent)) {
                        listener.onNewIntent(params[0] as Intent?)
                    }else{
                        throw IllegalArgumentException("check your arguments, must be (intent: Intent?)")
                    }
                }
                9 -> {
                    // Null is allowed only for the Intent. Both codes must be Ints.
                    if (params.isNotEmpty()&&params[0] is Int&&params[1] is Int&&(params[2] ==null  ||params[2] is Intent)) {
                        listener.onActivityResult(params[0] as Int, params[1] as Int, params[2] as Intent?)
                    }else{
                        throw IllegalArgumentException("check your arguments, must be (requestCode: Int, resultCode: Int, data: Intent?)")
                    }
                }
                10 -> {
                    if (params.isNotEmpty()&&params[0] is Int&&params[1] is Array<*>&&params[2] is IntArray) {
                        listener.onRequestPermissionsResult(params[0] as Int, params[1] as Array<String>, params[2] as IntArray)
                    }else{
                        throw IllegalArgumentException("check your arguments, must be (permissions: Array<out String>)")
                    }

                }
                else->{}
            }
        }
    }

    companion object

}
