/*
 * Resolves Android Typeface objects for drawing text and loads custom font faces on request.
 * getTypeface looks up a family in a fixed order: the page's loaded fonts, then the app's loaded
 * fonts, then bundled asset fonts, then the platform's system font map; apply uses it, or the
 * paint's current face, to set up a Paint. loadFontFaceImpl fills a caller-supplied
 * family→Typeface map from an http(s) download, a base64 data URI, or a local or asset path. It
 * records each backing file in mFontPathCache and tracks shared download state in requestFontMap.
 * Downloads run on OkHttp's thread through downloadFile, while page maps are updated and
 * components notified on the main-thread scope.
 */
package io.dcloud.uniapp.util

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.Base64

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.NativeLoadFontFaceFail
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniResource

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object TypeFaceUtil {

    /**
     * Receives the result of downloadFile. Both methods are called from OkHttp's background
     * callback thread, not the main thread.
     */
    interface DownLoadCallBack {
        /**
         * 加载文件成功
         */
        fun onSuccess(path: String)

        /**
         * 加载文件失败
         */
        fun onFail(msg: String?)
    }

    private const val TAG = "TypeFaceUtil"
    /**
     * 字体文件的后缀名,目前有.ttf和.otf
     */
    private val FONT_EXTENSIONS = arrayOf(".ttf", ".otf")

    /**
     * Created with default arguments, so it has no replay and no buffer: a collector only sees
     * families emitted after it starts collecting.
     */
    val fontFaceAvailableEvent = MutableSharedFlow<String>()
    /**
     * Main-thread scope used to hand results back to UI code. SupervisorJob keeps one failed
     * launch from cancelling the later launches.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * A non-null pageId lets fonts loaded through loadFontFaceImpl take part in the lookup. A page
     * font shadows an app font of the same family. Returns null when no source knows the family,
     * leaving the caller to fall back.
     */
    fun getTypeface(familyName: String, weight: Int = 0, style: Int = 0, pageId : String? = null): Typeface? {
        if (pageId != null) {
            val app = UniAppManager.getCurrentApp()
            val page = app.pageManager?.findPageById(pageId)
            // Only IUniNativePage pages carry a fonts map, so other page types skip straight to
            // the bundled and system lookups.
            if (page is IUniNativePage && (page.fonts.contains(familyName) || app.fonts.contains(familyName))) {
                val typeFace = page.fonts[familyName] ?: app.fonts[familyName]
                // From API 28, Typeface.create accepts an exact weight from 1 to 1000 and an
                // italic flag. Older versions only know the four style constants, so mergeStyle
                // approximates the request.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Typeface.create(
                        typeFace,
                        normalizeWeight(weight),
                        style == Typeface.ITALIC
                    )
                } else {
                    Typeface.create(
                        typeFace,
                        mergeStyle(weight, style)
                    )
                }
            }
        }
       // Bundled fonts are checked before the system map, so "uni-icon" always resolves from
       // assets.
       if (mInternalFonts.contains(familyName)) {
            return getInternalTypeface(familyName, weight, style)
       }
       // The map is read by reflection and may be null; the `== true` treats a null map as a miss.
       if (mSystemFontMap?.contains(familyName) == true) {
           return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
               // The named system face is resolved at NORMAL first, and the requested weight and
               // italic are then applied on top of it.
               val defaultTypeface = Typeface.create(familyName, Typeface.NORMAL)
               Typeface.create(defaultTypeface, normalizeWeight(weight), style == Typeface.ITALIC)
           } else {
               Typeface.create(familyName, mergeStyle(weight, style))
           }
       }
       return null
    }

    /**
     * Resolved once, on first use, from Typeface's static sSystemFontMap field. The keys are
     * system family names. A null result disables the system-font step in getTypeface.
     */
    private val mSystemFontMap by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ReflectionUtils.getFieldValue(
            null,
            "sSystemFontMap",
            Typeface::class.java
        ) as Map<String, Typeface>?
    }

    /**
     * Families served from the app's assets under uni-app-x/fonts/ rather than from files or the
     * system.
     */
    private val mInternalFonts = listOf("uni-icon")

    /**
     * Cache key is the family, weight and style joined as text; for example "uni-icon", weight 700
     * and style 2 give "uni-icon7002".
     */
    private val mFontCache = mutableMapOf<String, Typeface>()
    /**
     * 获取assets下的内置字体（目前只有uni-icon）
     */
    internal fun getInternalTypeface(familyName: String, weight: Int = 0, style: Int = 0): Typeface? {
        // Each weight/style pair gets its own entry, because the derived Typeface differs even
        // when the asset is the same.
        val cacheKey = familyName + weight + style
        if (mFontCache.containsKey(cacheKey)) return mFontCache[cacheKey]
        var typeface: Typeface? = null
        // Every extension is tried, and a later success overwrites an earlier one. If both .ttf
        // and .otf assets exist, the .otf face is kept.
        FONT_EXTENSIONS.forEach {
            try {
                typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val customTypeface = Typeface.createFromAsset((UniSDKEngine.application as Context).assets, "uni-app-x/fonts/$familyName$it")
                    Typeface.create(customTypeface, normalizeWeight(weight), style == Typeface.ITALIC)
                } else {
                    Typeface.create(Typeface.createFromAsset((UniSDKEngine.application as Context).assets, "uni-app-x/fonts/$familyName$it"), mergeStyle(weight, style))
                }
            } catch (e: Exception) {
                // 当前后缀的字体不存在时尝试下一个后缀
            }
        }
        // Only successful lookups are cached, so a missing asset is looked up again on every call.
        typeface?.let {
            mFontCache[cacheKey] = it
        }
        return typeface
    }

    /**
     * Writes the response body to cachePath, replacing any existing file and creating parent
     * directories. The path is passed back to onSuccess. The call is asynchronous and returns
     * immediately.
     */
    fun downloadFile(fontUrl: String, cachePath: String, downLoadCallBack: DownLoadCallBack) {
        val request = Request.Builder().url(fontUrl).header("User-agent", UniSDKEngine.getDefaultUerAgent())
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                downLoadCallBack.onFail(e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // Non-2xx responses are closed without reading the body, and the HTTP code goes
                // into the failure message.
                if (response.isSuccessful) {
                    response.body?.let {
                        try {
                            val file = File(cachePath)
                            if (file.parentFile?.exists() == false) file.parentFile?.mkdirs()
                            // Closing the byte stream also releases the response body, so the
                            // success path needs no separate close.
                            it.byteStream().use { input ->
                                FileOutputStream(file).use { output ->
                                    input.copyTo(output)
                                }
                            }
                            downLoadCallBack.onSuccess(cachePath)
                        } catch (e: Exception) {
                            downLoadCallBack.onFail(e.message)
                        }
                    } ?: downLoadCallBack.onFail("response body is null")
                } else {
                    response.close()
                    downLoadCallBack.onFail("download fail, code: ${response.code}")
                }
            }
        })
    }

    /**
     * One client is shared by all downloads so they reuse its connection pool and dispatcher
     * threads.
     */
    private val okHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient()
    }

    /**
     * With a family, the paint's current face is replaced by the lookup result, which may be null.
     * Without a family, the paint's existing face, or the default when there is none, is restyled
     * with the requested weight and style.
     */
    fun apply(paint: Paint, style: Int, weight: Int, family: String?, pageId : String?) {
        var typeface = paint.typeface
        if (typeface == null) {
            typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }
        // For example, weight 1 becomes 700 and weight 0 becomes 400; this normalized value drives
        // both the face and the variation setting below.
        val weight2 = normalizeWeight(weight)
        if (family!= null) {
            typeface = getTypeface(family, weight, style, pageId)
        } else {
            if (typeface != null) {
                typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Typeface.create(typeface, weight2, style == Typeface.ITALIC)
                } else {
                    Typeface.create(typeface, mergeStyle(weight, style))
                }
            }
        }
        paint.typeface = typeface
        // A base face may not have the exact weight asked for. For example, it may stay at 400
        // when 500 is requested; the 'wght' variation axis then asks for 500 directly. When the
        // weight already matches, any earlier variation setting is cleared so it cannot carry
        // over.
        if (family == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (paint.typeface?.weight != weight2) {
                paint.fontVariationSettings = "'wght' $weight2"

            } else if (paint.fontVariationSettings != null) {
                paint.fontVariationSettings = null
            }
        }
    }

    /**
     * Collapses a weight to the legacy style bits: 1 or any value of 700 and above counts as bold.
     * For example, weight 700 with style ITALIC gives BOLD or ITALIC, which is BOLD_ITALIC, while
     * weight 600 gives NORMAL.
     */
    private fun mergeStyle(weight: Int, style: Int): Int {
        val weightInt = if (weight == 1 || weight >= 700) {
            Typeface.BOLD
        } else {
            Typeface.NORMAL
        }
        return if (style == Typeface.ITALIC) {
            weightInt or Typeface.ITALIC
        } else {
            weightInt
        }
    }

    /**
     * Maps the special values -1 and 0 to regular (400) and 1 to bold (700). Other values, such as
     * 500, pass through unchanged.
     */
    private fun normalizeWeight(weight: Int): Int {
        return when (weight) {
            -1, 0 -> {
                400
            }
            1 -> {
                700
            }
            else -> {
                weight
            }
        }
    }

    /**
     * Family name → absolute path of the font file behind it. It is filled by every successful
     * load path in loadFontFaceImpl.
     */
    val mFontPathCache = mutableMapOf<String, String>()

    /**
     * Shared across pages and keyed by family. A null value means a download for that family is in
     * flight, and a non-null value is a face already fetched from the network. It is synchronized
     * because the OkHttp callback thread writes to it.
     */
    var requestFontMap = Collections.synchronizedMap(hashMapOf<String, Typeface?>())

    /**
     * Results go to options' success/fail, each followed by complete. The target fonts map is the
     * caller's own, typically a page's or the app's.
     */
    internal fun loadFontFaceImpl(options: NativeLoadFontFaceOptions, fonts: MutableMap<String, Typeface?>) {
        if (options.family == null) {
            val fail = NativeLoadFontFaceFail(errCode = 100001, errMsg = "loadFontFace:fail, family is null")
            options.fail?.invoke(fail)
            options.complete?.invoke(fail)
            return
        }
        if (options.source == null) {
            val fail = NativeLoadFontFaceFail(errCode = 100002, errMsg = "loadFontFace:fail, source is null")
            options.fail?.invoke(fail)
            options.complete?.invoke(fail)
            return
        }
        // The case-insensitive "http" prefix sends both http and https sources to the download
        // path.
        if (options.source.startsWith("http", true)) {
            // A family already fetched by any page is copied into this map without network access.
            // A family still downloading is rejected with 300001 instead of starting a second
            // download.
            if (requestFontMap.containsKey(options.family)) {
                val tyface = requestFontMap[options.family]
                if (tyface != null) {
                    fonts[options.family] = tyface!!
                    options.success?.invoke(null)
                    options.complete?.invoke(null)
                    return
                }
                val fail = NativeLoadFontFaceFail(errCode = 300001, errMsg = "loadFontFace:fail, same source task is loading")
                options.fail?.invoke(fail)
                options.complete?.invoke(fail)
                return
            }
            val appResource = UniAppManager.getCurrentApp().getAppResource()
            if (appResource != null) {
                val cachePath = appResource.convertFullPath("${UniResource.CACHE_PATH}uni-font")

                // Names the cache file by the source's hash plus its last path segment. For
                // example, ".../a/b.ttf" becomes "<hash>b.ttf", so the same URL always maps to the
                // same file.
                val filename = "${options.source.hashCode()}${
                    options.source.substring(options.source.lastIndexOf("/") + 1)
                }"
                val file = File(cachePath, filename)
                // A previously downloaded file is reused. If it cannot be parsed, it is deleted
                // and downloaded again below.
                if (file.exists()) {
                    try {
                        val tyface = Typeface.createFromFile(file)
                        requestFontMap[options.family!!] = tyface
                        fonts[options.family!!] = tyface
                        mFontPathCache[options.family!!] = file.absolutePath;
                        notifyComponent(options.family)
                        options.success?.invoke(null)
                        options.complete?.invoke(null)
                        return
                    } catch (e: Exception) {
                        file.delete()
                    }
                }
                // Marks the family as in flight before the request starts, so concurrent calls hit
                // the 300001 branch.
                requestFontMap[options.family] = null
                downloadFile(options.source, file.absolutePath, object : DownLoadCallBack {
                    override fun onSuccess(path: String) {
                        try {
                            val tyface = Typeface.createFromFile(path)
                            requestFontMap[options.family!!] = tyface
                            // The page's font map and the path cache are read and written on the main thread.
                            scope.launch {
                                fonts[options.family!!] = tyface
                                mFontPathCache[options.family!!] = path;
                                notifyComponent(options.family!!)
                                options.success?.invoke(null)
                                options.complete?.invoke(null)
                            }

                        } catch (e: Exception) {
                            // Removing the in-flight marker lets a later call retry the download.
                            // These failure callbacks run on OkHttp's thread.
                            fonts.remove(options.family!!)
                            requestFontMap.remove(options.family!!)
                            val fail = NativeLoadFontFaceFail(
                                errCode = 100003,
                                errMsg = "loadFontFace:fail, ${e.message}"
                            )
                            options.fail?.invoke(fail)
                            options.complete?.invoke(fail)
                        }
                    }

                    override fun onFail(msg: String?) {
                        fonts.remove(options.family!!)
                        requestFontMap.remove(options.family!!)
                        val fail = NativeLoadFontFaceFail(
                            errCode = 100003,
                            errMsg = "loadFontFace:fail, $msg"
                        )
                        options.fail?.invoke(fail)
                        options.complete?.invoke(fail)
                    }

                })
            } else {
                val fail = NativeLoadFontFaceFail(errCode = 300002, errMsg = "loadFontFace:fail, appResource is null")
                options.fail?.invoke(fail)
                options.complete?.invoke(fail)
            }

        } else {
            // A family already in this map is reported as loaded without reading the new source.
            if (fonts.containsKey(options.family)) {
                options.success?.invoke(null)
                options.complete?.invoke(null)
                return
            }
            // Decodes everything after the first comma of the data URI as base64 and writes it to
            // the cache's uni-font directory, named after the family.
            if (options.source.startsWith("data:font")) {
                try {
                    val fontDir = File((UniSDKEngine.application as Context).cacheDir, "uni-font")
                    val fontpath = ((UniSDKEngine.application as Context).cacheDir.toString() + "/uni-font/" + options.family)
                    val file = File(fontpath)
                    // The family becomes part of the file path. A name that resolves outside
                    // uni-font, such as "../x", raises an IOException and reports 200001.
                    if (!file.canonicalPath.startsWith(fontDir.canonicalPath + File.separator)) {
                        throw IOException("invalid font family: ${options.family}")
                    }
                    if (file.exists()) {
                        file.delete()
                    }
                    if (file.parentFile?.exists() == false) {
                        file.parentFile?.mkdirs()
                    }
                    FileOutputStream(file).use {
                        it.write(Base64.decode(options.source.substring(options.source.indexOf(",") + 1),Base64.DEFAULT))
                    }
                    fonts[options.family] = Typeface.createFromFile(fontpath)
                    mFontPathCache[options.family] = fontpath;
                } catch (e: java.lang.Exception) {
                    // Any error here, including a bad base64 payload, is reported with the same
                    // 200001 code.
                    e.printStackTrace()
                    val fail = NativeLoadFontFaceFail(errCode = 200001, errMsg = "loadFontFace:fail, local font not found")
                    options.fail?.invoke(fail)
                    options.complete?.invoke(fail)
                    return
                }
                notifyComponent(options.family)
                options.success?.invoke(null)
                options.complete?.invoke(null)
                return
            }
            UniAppManager.getCurrentApp().getAppResource()?.let {
                try {
                    // The source is resolved to a full path by the app resource, then opened as an
                    // asset or a file by createTypeface.
                    val fontPath = it.convertFullPath(options.source)
                    mFontPathCache[options.family] = fontPath;
                    fonts[options.family] = createTypeface(fontPath)
                } catch (e: Exception) {
                    e.printStackTrace()
                    val fail = NativeLoadFontFaceFail(errCode = 200001, errMsg = "loadFontFace:fail, local font not found")
                    options.fail?.invoke(fail)
                    options.complete?.invoke(fail)
                    return
                }
            }
            notifyComponent(options.family)
            options.success?.invoke(null)
            options.complete?.invoke(null)
        }

    }

    /**
     * Asset paths are opened through AssetManager after their prefix is stripped:
     * UniResource.ASSET_PATH when present, otherwise the first 15 characters. Any other path is
     * read as a file. Failures surface as exceptions from Typeface.
     */
    fun createTypeface(fontSrc: String?): Typeface? {
        if (fontSrc == null) {
            return null
        }
        if (DHFile.isAssetPath(fontSrc)) {
            if (fontSrc.startsWith(UniResource.ASSET_PATH)) {
                return Typeface.createFromAsset(
                    (UniSDKEngine.application as Context).assets, fontSrc.substring(
                        UniResource.ASSET_PATH.length
                    )
                )
            }
            return Typeface.createFromAsset(
                (UniSDKEngine.application as Context).assets, fontSrc.substring(15)
            )
        }
        return Typeface.createFromFile(fontSrc)
    }

    /**
     * Posts the family to notifyComponentAction on the main-thread scope, so callers on any thread
     * can use it.
     */
    private fun notifyComponent(fontFamily: String) {
        scope.launch {
            notifyComponentAction(fontFamily)
        }
    }

}
