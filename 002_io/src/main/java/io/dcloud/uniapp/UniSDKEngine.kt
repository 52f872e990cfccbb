/*
 * Acts as the process-wide entry point of the uni-app runtime on Android: init() must run once
 * with the Application before anything else reads the engine. It stores the Application and an
 * AppEngineHost, registers the adapters through which the UTS and uni platform layers call back
 * for threads, paths, errors, device metrics and cookies, and sets up the Fresco and Glide disk
 * caches. It then reads optional BuildConfig fields of the host app by reflection to set the
 * privacy state, run hook classes, and register native components and providers. The queue
 * manager, image loader and URI resolver are built with the object, so they exist before init().
 */
package io.dcloud.uniapp

import android.annotation.SuppressLint
import android.app.Activity
import android.view.DisplayCutout
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.Fresco
import io.dcloud.uniapp.queue.IQueueManager
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.ProcessUtil
import io.dcloud.uniapp.util.SPUtil
import io.dcloud.uniapp.util.SoLoader
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSAndroidHookProxy
import io.dcloud.uts.UTSAndroidV2Impl
import io.dcloud.uts.registerProvider
import io.dcloud.uts.baselib.IErrorAdapter
import io.dcloud.uts.baselib.IUniAdapter
import io.dcloud.uts.baselib.IUniDeviceAdapter
import io.dcloud.uts.baselib.IUniNetworkAdapter
import io.dcloud.uts.baselib.UniPlatform
import io.dcloud.uts.utslib.IUTSAdapter
import io.dcloud.uts.utslib.UTSPlatform
import io.dcloud.transition.AppEngineHost
import io.dcloud.transition.AssetUriResolver
import io.dcloud.transition.ComponentRegistry
import io.dcloud.transition.ElementFactory
import io.dcloud.transition.FrescoImageLoaderAdapter
import io.dcloud.transition.ImageConfigFactory
import io.dcloud.transition.ImageLoader
import io.dcloud.animation.QueueManagerImpl
import io.dcloud.transition.ReflectiveComponentHolder
import io.dcloud.animation.ResourceUriResolver

/**
 * Holding the Application statically is tied to the process lifetime, which is why the lint
 * warning is suppressed here.
 */
@SuppressLint("StaticFieldLeak")
object UniSDKEngine {
    const val TAG = "UniSDKEngine"

    private val mQueueManager: IQueueManager = QueueManagerImpl.create()
    private val mImageLoader: ImageLoader = FrescoImageLoaderAdapter()
    private val mUriAdapter: ResourceUriResolver = AssetUriResolver()

    /**
     * Set only by init(); reading it earlier throws UninitializedPropertyAccessException, and so
     * does every getter that goes through getApplication().
     */
    lateinit var mApplication: Application
    /**
     * Null until init() creates the host; callers such as ErrorAdapter use a safe call and do
     * nothing while it is null.
     */
    private var mHost: AppEngineHost? = null

    var printAppTimeLog = false

    fun getApplication() = mApplication
    fun getAppHost() = mHost
    val queueManager: IQueueManager
        @JvmName("queueManager") get() {
            return mQueueManager
        }
    val uriAdapter: ResourceUriResolver
        get() = mUriAdapter

    // The same values for callers that read them the other way (getX() or property).
    val application: Application
        @JvmName("application") get() = mApplication
    val appHost: AppEngineHost?
        @JvmName("appHost") get() = mHost
    fun getQueueManager(): IQueueManager = queueManager
    fun getScale(): Float = scale
    fun getDefaultUerAgent(): String = defaultUerAgent

    /**
     * Zero or below means not yet read; the scale getter fills it lazily from the display density,
     * e.g. 3.0 on a 480 dpi screen, and keeps it for later calls.
     */
    private var mScale: Float = 0f
    val scale: Float
        @JvmName("scale") get() {
            if (mScale <= 0f) {
                mScale = getApplication().resources.displayMetrics.density
            }
            return mScale
        }


    fun init(application: Application) {
        // Changes, for the whole process, the key fastjson writes and reads to mark a class name
        // in JSON.
        JSON.setDefaultTypeKey("@json_type")
        AppTimeTrace.apkInitStartTime = System.currentTimeMillis()
        mApplication = application

        // 在DOM线程中加载so库
        mQueueManager.runOnDomQueue {
            SoLoader.loadLibraryIfNeed()
        }

        mHost = AppEngineHost(application)

        // The adapters are installed before UTSAndroidV2Impl.init() and the later steps, so
        // anything those steps trigger can already reach them.
        UTSPlatform.setPlatformAdapter(AppAdapter())
        UniPlatform.setPlatformAdapter(UniAdapter())
        UniPlatform.setErrorAdapter(ErrorAdapter())
        UniPlatform.setDeviceAdapter(DeviceAdapter())
        UniPlatform.setNetworkAdapter(NetworkAdapter())

        UTSAndroidV2Impl.init()
        // SPUtil is initialised before the privacy step and the registrations that follow it.
        SPUtil.initialize(application)
        initPrivacyAuthorization(application)

        // The hook classes run only when the current process name from ProcessUtil differs from
        // the package name.
        if (application.packageName != ProcessUtil.getCurrentProcessName(application)) {
            // 初始化UTSAndroidHookProxy
            initUTSHooksClassArray(application)
        }

        // 初始化图片加载器
        val diskCacheConfig = DiskCacheConfig.newBuilder(application)
            .setBaseDirectoryName("uni-net-cache/image") // 网络图片缓存目录
            .build()
        Fresco.initialize(
            application,
            ImageConfigFactory.createImageConfig(application)
                .setMainDiskCacheConfig(diskCacheConfig) // 网络图片磁盘缓存目录
                .build()
        )

        // Glide gets its own cache folder beside Fresco's, capped at 250 * 1024 * 1024 =
        // 262,144,000 bytes.
        val glideBuilder = GlideBuilder().setDiskCache(
            InternalCacheDiskCacheFactory(
                application,
                "uni-net-cache/image_glide",
                250 * 1024 * 1024L,
            )
        )

        Glide.init(application, glideBuilder)

        // 自动注册原生组件
        initPackComponent(application)
        // 自动注册provider
        regiserProvider(application)

        AppTimeTrace.apkInitAfterTime = System.currentTimeMillis()
    }

    /**
     * A value already stored under the privacy key wins, so the BuildConfig default is applied
     * only while nothing is stored. "auto" and "disagree" both set the privacy state to not agreed
     * and "agree" sets it to agreed; any other value, a non-String field, or a missing BuildConfig
     * class or field leaves the state untouched, since every exception is swallowed.
     */
    private fun initPrivacyAuthorization(application: Application) {
        try {
            val sp =
                application.getSharedPreferences("uts_share_config_sp_name", Context.MODE_PRIVATE)
            if (sp.contains("DCLOUD_UTS_PRIVACY_STATUS_CONFIG_KEY")) {
                return
            }
            val initPrivacyAuthorizationField =
                Class.forName("${application.packageName}.BuildConfig")
                    .getField("initPrivacyAuthorization")
            when (val initPrivacyAuthorizationValue = initPrivacyAuthorizationField.get(null)) {
                is String -> {
                    when (initPrivacyAuthorizationValue) {
                        "auto", "disagree" -> {
                            UTSAndroid.setPrivacyAgree(false)
                        }

                        "agree" -> {
                            UTSAndroid.setPrivacyAgree(true)
                        }
                    }
                }
            }
        }catch (e:Exception){

        }
    }

    /**
     * 自动注册provider
     */
    fun regiserProvider(application: Application) {

        // Stays empty when the BuildConfig field is missing or not a String, because the cast
        // failure is caught below.
        var registerProvidersStr = ""
        try {
            val UTSRegisterProviders =
                Class.forName("${application.packageName}.BuildConfig")
                    .getField("UTSRegisterProviders")
            registerProvidersStr = UTSRegisterProviders.get(null) as String
        } catch (e: Exception) {
        }
        if (registerProvidersStr.isEmpty()) {
            return
        }
        // Expects an array of objects, e.g. [{"service":"s","name":"n","class":"a.B"}], which
        // yields registerProvider("s", "n", "a.B").
        val registerProvidersJson = JSONArray.parseArray(registerProvidersStr)
        if (registerProvidersJson.isNullOrEmpty()) {
            return
        }
        for (i in 0..registerProvidersJson.size - 1) {
            val temp = registerProvidersJson.getJSONObject(i)
            val service = temp.getString("service")
            val name = temp.getString("name")
            val className = temp.getString("class")
            // An entry missing any of the three keys, or with an empty value, is skipped and the
            // rest are still registered.
            if (service.isNullOrEmpty() || name.isNullOrEmpty() || className.isNullOrEmpty()) {
                continue
            }
            UTSAndroid.registerProvider(service, name, className)
        }
    }

    /**
     * 自动注册 原生组件
     */
    fun initPackComponent(application: Application) {
        // Same lookup as for providers: a missing field or a non-String value leaves this empty
        // and the method returns.
        var registerComponentsStr = ""
        try {
            val UTSRegisterComponents =
                Class.forName("${application.packageName}.BuildConfig")
                    .getField("UTSRegisterComponents")
            registerComponentsStr = UTSRegisterComponents.get(null) as String
        } catch (e: Exception) {
        }
        if (registerComponentsStr.isEmpty()) {
            return
        }
        val registerComponentsJson = JSONArray.parseArray(registerComponentsStr)
        if (registerComponentsJson.isNullOrEmpty()) {
            return
        }
        for (i in 0..registerComponentsJson.size - 1) {
            val temp = registerComponentsJson.getJSONObject(i)
            val name = temp.getString("name")
            val className = temp.getString("class")
            if (name.isNullOrEmpty() || className.isNullOrEmpty()) {
                continue
            }
            // An entry whose class cannot be loaded is skipped; only ClassNotFoundException is
            // caught at this point.
            val clazz = try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                null
            }
            if (clazz == null) {
                continue
            }
            // With a "node" key the component is registered together with an ElementFactory for
            // that class. If the node class cannot be loaded the entry is not registered at all,
            // with no fallback to the plain registration.
            if (temp.containsKey("node")) {
                val nodeClassName = temp.getString("node")
                val nodeClazz = try {
                    Class.forName(nodeClassName)
                } catch (e: ClassNotFoundException) {
                    null
                }
                if (nodeClazz != null) {
                    try {
                        // The casts are unchecked, so a class of the wrong type surfaces only
                        // later; exceptions thrown by the registration itself are printed and the
                        // loop moves on.
                        registerUniComponent(
                            name,
                            clazz as Class<out IComponent>,
                            nodeClazz as Class<out UniElementImpl>
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                try {
                    registerUniComponent(
                        name,
                        clazz as Class<out IComponent>
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Makes the hook setup run at most once per process.
     */
    private var isInitUTSHooksClass = false

    /**
     * 初始化hook类
     */
    fun initUTSHooksClassArray(application: Application) {
        if (isInitUTSHooksClass) {
            return
        }
        // Set before the field is read, so a failed or empty read also counts as done and is not
        // retried.
        isInitUTSHooksClass = true

        var UTSHooksClassArray: Array<String>? = null
        try {
            val UTSHooksClassArrayField =
                Class.forName("${application.packageName}.BuildConfig")
                    .getField("UTSHooksClassArray")
            // A missing field throws and is caught, leaving the array null; a value that is not an
            // Array<String> returns at once.
            UTSHooksClassArray = UTSHooksClassArrayField.get(null) as? Array<String> ?: return
        } catch (e: Exception) {

        }
        if (UTSHooksClassArray == null) {
            return
        }
        for (className in UTSHooksClassArray) {
            try {
                // Each class is built through its no-argument constructor. Only instances of
                // UTSAndroidHookProxy receive onCreate; others are created and dropped. A failure
                // is printed and the next class is still tried.
                var hookProxy = Class.forName(className).newInstance()
                if (hookProxy is UTSAndroidHookProxy) {
                    hookProxy.onCreate(application)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Wraps the class in a ReflectiveComponentHolder under the given type name and returns
     * ComponentRegistry's result unchanged.
     */
    fun registerUniComponent(type: String, clazz: Class<out IComponent>): Boolean {
        return ComponentRegistry.register(type, ReflectiveComponentHolder(clazz))
    }

    fun registerUniComponent(
        type: String,
        clazz: Class<out IComponent>,
        nodeClazz: Class<out UniElementImpl>,
    ): Boolean {
        // Same as the two-argument overload, but also passes an ElementFactory built from
        // nodeClazz so the registry holds the element class next to the component.
        return ComponentRegistry.registerWithInfo(
            type,
            ReflectiveComponentHolder(clazz),
            ElementFactory(nodeClazz)
        )
    }

    val imageLoaderAdapter: ImageLoader
        get() {
            return mImageLoader
        }

    val URIAdapter: ResourceUriResolver
        get() {
            return mUriAdapter
        }

    var defaultUerAgent = "uni-app-x/4.66"
        @JvmName("defaultUerAgent") get


    /**
     * Routes UTS errors to the app host's error event.
     */
    private class ErrorAdapter : IErrorAdapter {
        private fun dispatchAppError(e: Throwable) {
            getAppHost()?.dispatchAppErrorEvent(e)
        }

        override fun onUTSError(e: Throwable) {
            // Dispatch is posted to the UI queue, so the host event fires on that queue whichever
            // thread reported the error.
            mQueueManager.runOnUIQueue { dispatchAppError(e) }
        }
    }

    /**
     * Gives the UTS layer the DOM queue and the current app's temp path, dark mode and debug flag.
     */
    private class AppAdapter : IUTSAdapter {
        override fun doSthOnDomThread(runable: Runnable) {
            queueManager.runOnDomQueue(runable);
        }

        override fun appTempPath(): String? {
            // Null when the current app has no appResource; appDarkMode below likewise falls back
            // to false when appConfig is null.
            return UniAppManager.getCurrentApp().appResource?.tempCachePath
        }

        override fun appDarkMode(): Boolean {
            return UniAppManager.getCurrentApp().appConfig?.darkmode ?: false
        }

        override fun appDebugMode(): Boolean {
            return APKConfig.DEBUG
        }

    }

    private class DeviceAdapter : IUniDeviceAdapter {
        /**
         * Returns the status bar height in pixels, or -1 when the resource cannot be found or any
         * step throws.
         */
        override fun getStatusHeight(context: Context): Int {
            var statusHeight = -1
            try {
                val resources = context.resources
                // From API 29 the public getIdentifier lookup is used; older versions read the id
                // reflectively from the internal dimen class.
                if (Build.VERSION.SDK_INT >= 29) {
                    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                    if (resourceId <= 0) {
                        return statusHeight
                    }
                    statusHeight = resources.getDimensionPixelSize(resourceId)
                } else {
                    // 低版本通过反射读取系统内部资源id
                    val clazz = Class.forName("com.android.internal.R\$dimen")
                    val `object` = clazz.newInstance()
                    val height = clazz.getField("status_bar_height")[`object`] as Int
                    statusHeight = resources.getDimensionPixelSize(height)
                }
            } catch (e: Exception) {
            }
            return statusHeight
        }

        override fun hasNotchInScreen(activity: Activity): Boolean {
            // Vendors are checked in a fixed order and the first match decides. A matched vendor
            // whose probe fails returns false without trying the generic cutout check, which only
            // devices matching no listed vendor reach.
            return when {
                isAppointPhone("Xiaomi") -> {
                    hasNotchInXiaomi()
                }

                isAppointPhone("vivo") -> {
                    hasNotchInVivo(activity)
                }

                isAppointPhone("OPPO") -> {
                    hasNotchInOppo(activity)
                }

                isAppointPhone("Huawei") || isAppointPhone("honor") -> {
                    hasNotchInHuawei(activity)
                }

                else -> {
                    // False below Android P, and also when the decor view has no window insets
                    // yet, e.g. before it is attached.
                    isAndroidP(activity) != null
                }

            }
        }

        /** Whether the device's maker or brand is the given one (case ignored). */
        private fun isAppointPhone(brand: String): Boolean {
            return Build.MANUFACTURER.equals(brand, true) || Build.BRAND.equals(brand, true)
        }

        /** The system property ro.miui.notch is 1 on notched MIUI phones. */
        private fun hasNotchInXiaomi(): Boolean {
            return try {
                val properties = Class.forName("android.os.SystemProperties")
                properties.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
                    .invoke(null, "ro.miui.notch", 0) == 1
            } catch (e: Exception) {
                false
            }
        }

        /** FtFeature.isFeatureSupport(0x20) reports vivo's notch. */
        private fun hasNotchInVivo(activity: Activity): Boolean {
            return try {
                val feature = activity.classLoader.loadClass("android.util.FtFeature")
                feature.getMethod("isFeatureSupport", Int::class.javaPrimitiveType).invoke(feature, 0x20) as Boolean
            } catch (e: Exception) {
                false
            }
        }

        /** OPPO declares its notch as a system feature. */
        private fun hasNotchInOppo(activity: Activity): Boolean {
            return activity.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
        }

        /** HwNotchSizeUtil.hasNotchInScreen() reports Huawei's and Honor's notch. */
        private fun hasNotchInHuawei(activity: Activity): Boolean {
            return try {
                val util = activity.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
                util.getMethod("hasNotchInScreen").invoke(util) as Boolean
            } catch (e: Exception) {
                false
            }
        }

        /** The window's display cutout on Android P and later, else null. */
        private fun isAndroidP(activity: Activity): DisplayCutout? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return null
            }
            return activity.window.decorView.rootWindowInsets?.displayCutout
        }

    }

    private class NetworkAdapter : IUniNetworkAdapter {
        override fun getDefaultUA(): String {
            return ""
        }

        /**
         * One cookie is returned as it is. Several are joined with "; ", e.g. ["a=1", "b=2"] gives
         * "a=1; b=2". An empty list takes the else branch and gives an empty string.
         */
        override fun buildCookieHeader(cookies: MutableList<String>): String {
            return if (cookies.size == 1) {
                cookies[0]
            } else {
                val sb = StringBuilder()
                cookies.forEachIndexed { i, cookie ->
                    sb.append(cookie)
                    if (i < cookies.size - 1) {
                        sb.append("; ")
                    }
                }
                sb.toString()
            }
        }
    }

    private class UniAdapter : IUniAdapter {

        /**
         * Debug log calls from the uni layer are discarded.
         */
        override fun appLogD(pTag: String, pMsg: String) {
        }

        override fun appContext(): Context {
            return getApplication().applicationContext
        }

        override fun isPdrUtilEmpty(o: Any?): Boolean {
            // True for null, the empty string, or any value whose text is "null" in any case, e.g.
            // "NULL" gives true while "nul" gives false.
            return if (o == null) true else if (o == "") true else if (o.toString().length == 4 && o.toString().lowercase() == "null") true else false;
        }

        /**
         * Always reports that the runtime is not the mini-program SDK.
         */
        override fun isUniMPSDK(): Boolean {
            return false
        }

        override fun isSyncDebug(): Boolean {
            return APKConfig.DEBUG
        }

        /**
         * Returns the private SharedPreferences file named by the bundle name; Android creates the
         * file on first write.
         */
        override fun getOrCreateBundle(context: Context, pBundleName: String): SharedPreferences {
            return context.getSharedPreferences(
                pBundleName,
                Context.MODE_PRIVATE,
            );
        }

    }
}
