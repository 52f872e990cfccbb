/*
 * Hooks optional debug tooling into an Application by calling io.dcloud.debug classes through
 * reflection. Construction gives a bare Activity the application as its base context, then asks
 * LocalServer to show debug information and set up LeakCanary. When APKConfig.DEBUG is set,
 * startDebugServer can load DexSwap for an appId, then builds a LocalServer once from an ip and
 * port and starts it. The server field is shared with the LeakCanary callback, which reads it
 * through getServer and sees null until a server exists.
 */
package io.dcloud.animation

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.alibaba.fastjson.JSON
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uniapp.interfaces.IServer
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.DHFile
import io.dcloud.uniapp.util.ReflectionUtils
import io.dcloud.uniapp.util.UniUtil
import java.io.File
import kotlin.text.Charsets

class DebugBootstrap(val application: Application) {

    private var server: IServer ?= null
    val activity = Activity()
    init {
        //activity没有attachBaseContext 成员变量使用了mBase字段，所以需要将其设置
        val mBaseField = Class.forName("android.content.ContextWrapper").getDeclaredField("mBase")
        mBaseField.isAccessible = true
        mBaseField[activity] = application

        // Runs after mBase is set, so these reflective calls already see a usable activity
        // context.
        showDebugInfo()
        initLeakCanary()
    }

    fun getServer(): IServer ?= server

    /**
     * With the default empty appId, DexSwap is skipped and only the server is created or reused.
     */
    fun startDebugServer(appId: String = "", intent: Intent = Intent()) {
        if(APKConfig.DEBUG) {
            if(!UniUtil.isEmpty(appId)) loadDexSwap(appId)
            // The server is built only once, so a later Intent with a different ip or port does
            // not replace it.
            if(server == null) createServer(intent)
            server ?. start()
        }
    }
    fun checkSdkVersion(appId:String) {
        if(APKConfig.DEBUG) {
            verifySDKVersion(appId)
        }
    }

    private fun createServer(intent: Intent) {
        var ip = intent.getStringExtra("ip") ?: ""
        var port = intent.getStringExtra("port") ?: ""
        // If either extra is missing, both values are reread from the JSON file written under the
        // external cache directory.
        if(ip == "" || port == "") {
            val path = activity.externalCacheDir?.path + File.separator + "uni-debug-info"
            val byte = DHFile.readAll(path)
            byte ?. run {
                val content = String(this, Charsets.UTF_8)
                val jsonObj = JSON.parseObject(content)
                // Only string values count, so a numeric port such as 8080 becomes "" and no
                // server is created.
                ip = jsonObj.get("ip") as? String ?: ""
                port = jsonObj.get("port") as? String ?: ""
            }
        }
        if(ip != "" && port != "")
        server = ReflectionUtils.newInstance("io.dcloud.debug.LocalServer", arrayOf(Activity::class.java, String::class.java, String::class.java, Intent::class.java), arrayOf(activity, ip, port, intent)) as? IServer
    }

    private fun loadDexSwap(appId:String) {
        ReflectionUtils.invokeMethod("io.dcloud.debug.DexSwap", "loadDex", null,  arrayOf(Application::class.java, String::class.java), arrayOf<Any?>(application,appId))
    }

    private fun showDebugInfo() {
        ReflectionUtils.invokeMethod("io.dcloud.debug.LocalServer", "showDebugInformation", null, arrayOf(Application::class.java), arrayOf<Any?>(application))
    }

    private fun initLeakCanary() {
        ReflectionUtils.invokeMethod("io.dcloud.debug.LocalServer", "initializeLeakCanary", null, arrayOf(Application::class.java, ICallBack::class.java), arrayOf<Any?>(application, object : ICallBack{
            // Ignores both arguments and hands back the current server, which may still be null.
            override fun onCallBack(p0: Int, p1: Any?):Any? {
                return getServer()
            }
        }))
    }

    private fun verifySDKVersion(appId:String) {
        ReflectionUtils.invokeMethod("io.dcloud.debug.LocalServer", "verifySDKVersion", null, arrayOf(Application::class.java, String::class.java), arrayOf<Any?>(application, appId))
    }
}
