/*
 * Resolves Android Typeface objects for text drawing and loads custom fonts requested at runtime.
 * getTypeface looks first in fonts registered on a native page or on the current app, then in
 * bundled asset fonts for names in the internal list, and finally in system fonts.
 * loadFontFaceImpl registers a family into a map supplied by the caller, from a base64 data URI,
 * an app resource path or an http(s) URL that is downloaded on a background thread. Once a font is
 * registered, it sends ACTION_TYPE_FACE_AVAILABLE on the UI queue. requestFontMap is shared across
 * calls to track network loads per family, and apply and mergeStyle combine a requested weight and
 * style with a Paint's current typeface.
 */
package io.dcloud.uniapp.util

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64

import androidx.annotation.MainThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.appframe.NativeLoadFontFaceFail
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniResource

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap

internal object TypeFaceUtil {

    private const val TAG = "TypeFaceUtil"

    /**
     * Every extension is tried without stopping at the first success, so when both files exist the
     * .otf result is the one kept.
     */
    private val FONT_EXTENSIONS = arrayOf(".ttf", ".otf")

    /**
     * Local broadcast action sent by notifyComponent; the "fontFamily" extra carries the family
     * name that just became available.
     */
    const val ACTION_TYPE_FACE_AVAILABLE = "type_face_available"

    /**
     * Family names listed here are read from bundled assets under uni-app-x/fonts instead of from
     * system fonts.
     */
    private val mInternalFonts = listOf(
        "uni-icon"
    )

    /**
     * Keyed by family name followed by the style number, e.g. "uni-icon" with style 1 gives
     * "uni-icon1". Only successful loads are stored, so a missing asset is looked up again on
     * every call.
     */
    private val mFontCache = LinkedHashMap<String, Typeface>()

    /**
     * When the reflected system font map is null, any name is passed to Typeface.create. Otherwise
     * a name absent from the map returns null, which lets callers fall back to a default typeface.
     */
    private fun createTypeface(familyName: String, style: Int): Typeface? {
        return if (mSystemFontMap == null || mSystemFontMap?.containsKey(familyName) == true) {
            Typeface.create(familyName, style)
        } else {
            return null
        }
    }

    /**
     * Read once, on first access, from Typeface's static sSystemFontMap field through reflection.
     */
    private val mSystemFontMap: Map<String?, Typeface?>? by lazy {
        ReflectionUtils.getFieldValue(null, "sSystemFontMap", Typeface::class.java)
    }

    fun notifyComponent(fontFamily: String) {
        // The broadcast is posted to the UI queue, and LocalBroadcastManager delivers it only to
        // receivers registered in this process.
        UniSDKEngine.getQueueManager().runOnUIQueue {
            val intent = Intent(ACTION_TYPE_FACE_AVAILABLE).apply {
                putExtra("fontFamily", fontFamily)
            }
            LocalBroadcastManager.getInstance(UniSDKEngine.getApplication()).sendBroadcast(intent)
        }
    }

    /**
     * Page and app fonts are checked only when pageId names an IUniNativePage, and a page font
     * wins over an app font of the same name. A key mapped to null, which loadFontFaceImpl can
     * store, still matches here and yields the default family in the requested style.
     */
    fun getTypeface(familyName: String, style: Int = 0, pageId: String? = null): Typeface? {
        pageId?.let {
            val appFrame = UniAppManager.getCurrentApp()
            (appFrame.pageManager?.findPageById(it) as? IUniNativePage)?.let { nativePage ->
                if (nativePage.fonts.contains(familyName) || appFrame.fonts.contains(familyName)) {
                    val font = nativePage.fonts[familyName] ?: appFrame.fonts[familyName]
                    return Typeface.create(font as Typeface?, style)
                }
            }
        }
        return if (mInternalFonts.contains(familyName)) {
            getInternalTypeface(familyName, style)
        } else {
            createTypeface(familyName, style)
        }
    }

    /**
     * Results are cached per family and style, so each pair touches the assets at most once after
     * a successful load.
     */
    internal fun getInternalTypeface(familyName: String, style: Int = 0): Typeface? {
        val key = familyName + style
        if (mFontCache.containsKey(key)) {
            return mFontCache[key]
        }
        var typeface: Typeface? = null
        for (ext in FONT_EXTENSIONS) {
            val path = "uni-app-x/fonts/$familyName$ext"
            try {
                typeface = Typeface.create(
                    Typeface.createFromAsset(
                        UniSDKEngine.getApplication().assets,
                        path
                    ), style
                )
            } catch (ex: Exception) {
                //ignore
            }
        }
        typeface?.let {
            mFontCache[key] = it
        }
        return typeface
    }

    /**
     * Maps a family to the file or resource path recorded by loadFontFaceImpl.
     */
    val mFontPathCache = LinkedHashMap<String, String>()

    /**
     * Both methods are called on the download thread, not on the UI queue.
     */
    interface DownLoadCallBack {
        fun onSuccess(tag: String)
        fun onFail(tag: String?)
    }

    /**
     * Starts a new thread for each call. The file name is the URL's hashCode followed by its last
     * path segment, so "…/fonts/x.ttf" ends in "x.ttf". onSuccess receives that file name, and
     * onFail receives the exception message.
     */
    fun downloadFile(fontUrl: String, context: Context, downLoadCallBack: DownLoadCallBack) {
        Thread {
            try {
                // The same directory is rebuilt in loadFontFaceImpl's onSuccess to find the
                // downloaded file by name.
                val fontCacheDir = context.cacheDir.toString() + "/uni-net-cache/font"
                val fileName = "${fontUrl.hashCode()}${fontUrl.substring(fontUrl.lastIndexOf("/") + 1)}"
                val url = URL(fontUrl)
                val conn = url.openConnection()
                conn.setRequestProperty("User-agent", UniSDKEngine.getDefaultUerAgent());
                conn.connect()
                val inputStream = conn.getInputStream()
                if (inputStream == null) {
                    downLoadCallBack.onFail("stream is null")
                    return@Thread
                }
                val file = File(fontCacheDir)
                if (!file.exists()) {
                    file.mkdirs()
                }

                //写入到文件中
                inputStream.use {
                    FileOutputStream("$fontCacheDir/$fileName").use { fileOutputStream ->
                        val buffer = ByteArray(1024)
                        // Copies 1 KB at a time until read returns -1 at end of stream.
                        do {
                            val len = inputStream.read(buffer)
                            if (len == -1) {
                                break
                            }
                            fileOutputStream.write(buffer, 0, len)
                        } while (true)
                    }
                }
                downLoadCallBack.onSuccess(fileName)
            } catch (e: Exception) {
                downLoadCallBack.onFail(e.message)
            }
        }.start()
    }

    /**
     * The current style is taken from the paint's typeface, 0 when it has none. A named family
     * goes through getTypeface; without a family the old typeface is restyled. If neither gives a
     * result, the default typeface in the merged style is used.
     */
    fun apply(paint: Paint, style: Int, weight: Int, family: String?, pageId: String?) {
        val oldTypeface: Typeface? = paint.typeface
        var oldStyle = 0
        if (oldTypeface != null) {
            oldStyle = oldTypeface.style
        }
        val want = mergeStyle(weight, oldStyle, style)
        var typeface: Typeface? = null
        if (null != family) {
            typeface = getTypeface(family, want, pageId)
        } else if (oldTypeface != null) {
            typeface = Typeface.create(oldTypeface, want)
        }
        if (typeface != null) {
            paint.typeface = typeface
        } else {
            paint.typeface = Typeface.defaultFromStyle(want)
        }
    }

    /**
     * A weight of 1 forces bold and -1 keeps the old bold bit, while any other value clears it. A
     * style of 2 forces italic and -1 keeps the old italic bit. Example: weight -1, oldStyle 3
     * (bold italic), style 0 gives 1 (bold).
     */
    fun mergeStyle(weight: Int, oldStyle: Int, style: Int): Int {
        var want = 0
        if (weight == 1) {
            want = want or Typeface.BOLD
        } else if (oldStyle and Typeface.BOLD != 0 && weight == -1) {
            want = want or Typeface.BOLD
        }

        if (style == 2) {
            want = want or Typeface.ITALIC
        } else if (oldStyle and Typeface.ITALIC != 0 && style == -1) {
            want = want or Typeface.ITALIC
        }
        return want
    }

    /**
     * Synchronized because the download thread writes to it. A key holding null means a download
     * is in flight, a non-null value is the downloaded font, and the key is removed on failure.
     */
    var requestFontMap: MutableMap<String, Typeface?> =
        Collections.synchronizedMap(HashMap<String, Typeface?>())

    /**
     * Every outcome calls fail or success and then complete with the same argument. Error codes
     * are 1000xx for bad options, 200001 for local errors and 3000xx for network errors.
     */
    @MainThread
    internal fun loadFontFaceImpl(
        options: NativeLoadFontFaceOptions,
        fonts: MutableMap<String, Typeface?>
    ) {
        val family = options.family
        if (family == null) {
            val res = NativeLoadFontFaceFail(
                errCode = 100001,
                errMsg = "loadFontFace:fail, family is null"
            )
            options.fail?.invoke(res)
            options.complete?.invoke(res)
            return
        }
        val source = options.source
        if (source == null) {
            val res = NativeLoadFontFaceFail(
                errCode = 100002,
                errMsg = "loadFontFace:fail, source is null"
            )
            options.fail?.invoke(res)
            options.complete?.invoke(res)
            return
        }
        // Case-insensitive, so "https" also takes the network branch.
        if (!source.startsWith("http", true)) {
            // 其他字体，同 family 已经请求直接返回成功
            if (fonts.containsKey(family)) {
                options.success?.invoke(null)
                options.complete?.invoke(null)
            } else {
                try {
                    // The payload after the first comma is decoded as base64 and written to a
                    // cache file named after the family.
                    if (source.startsWith("data:font")) {
                        val cacheDir = UniSDKEngine.getApplication().cacheDir.toString() +
                                "/uni-net-cache/font/" + family
                        val file = File(cacheDir)
                        // Rejects a family that resolves outside the font cache, e.g. "../x". The
                        // exception is caught below and reported as 200001.
                        requireInsideFontCache(file)
                        if(file.exists()){
                            file.delete()
                        }
                        if(file.parentFile?.exists() == false){
                            file.parentFile?.mkdirs()
                        }
                        val value = source.substring(source.indexOf(",") + 1)

                        FileOutputStream(file).use { outPut -> outPut.write(Base64.decode(value, Base64.DEFAULT)); }

                        // Throws for unreadable font data, and the catch turns that into the
                        // 200001 failure.
                        fonts[family] = Typeface.createFromFile(cacheDir)
                        mFontPathCache[family] = cacheDir
                    } else {
                        var typeface: Typeface? = null
                        val appResource = UniAppManager.getCurrentApp().appResource
                        if (null != appResource) {
                            // With no appResource the typeface stays null, yet the family is still
                            // stored, so a later call with that family succeeds at once without
                            // retrying.
                            val resPath = appResource.convertFullPath(source)
                            mFontPathCache[family] = resPath

                            typeface = createTypeface(resPath)
                        }
                        fonts[family] = typeface
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val res = NativeLoadFontFaceFail(
                        errCode = 200001,
                        errMsg = "loadFontFace:fail, local font not found"
                    )
                    options.fail?.invoke(res)
                    options.complete?.invoke(res)
                    return
                }

                // Listeners are notified only after the font is in the map, so a lookup made when
                // the broadcast arrives can find it.
                notifyComponent(family)
                options.success?.invoke(null)
                options.complete?.invoke(null)
            }
        } else {

            // Downloads are tracked by family, not by URL. A request made while the first is still
            // in flight fails with 300001 instead of waiting.
            if (requestFontMap.containsKey(family)) {
                val defFont = requestFontMap[family]
                if (defFont != null) {
                    fonts[family] = defFont
                    options.success?.invoke(null)
                    options.complete?.invoke(null)
                } else {
                    val res = NativeLoadFontFaceFail(
                        errCode = 300001,
                        errMsg = "loadFontFace:fail, same source task is loading"
                    )
                    options.fail?.invoke(res)
                    options.complete?.invoke(res)
                }
            } else {
                // Marked as in flight before the thread starts, so a second call arriving
                // meanwhile sees the key.
                requestFontMap[family] = null
                // 网络的
                downloadFile(
                    source,
                    UniSDKEngine.getApplication(),
                    object : DownLoadCallBack {
                        // requestFontMap is updated on the download thread. fonts, mFontPathCache
                        // and the success callbacks are touched only inside runOnUIQueue.
                        override fun onSuccess(tag: String) {
                            val cacheDir = UniSDKEngine.getApplication().cacheDir.toString() +
                                    "/uni-net-cache/font/" + tag
                            val file = File(cacheDir)
                            if (file.exists()) {
                                val typeface = Typeface.createFromFile(file)
                                requestFontMap[family] = typeface
                                UniSDKEngine.getQueueManager().runOnUIQueue {
                                    fonts[family] = typeface
                                    mFontPathCache[family] = cacheDir
                                    notifyComponent(family)
                                    options.success?.invoke(null)
                                    options.complete?.invoke(null)
                                }
                            } else {
                                // Removing the key lets a later call start a new download. This
                                // fail callback runs on the download thread.
                                requestFontMap.remove(family)
                                val res = NativeLoadFontFaceFail(
                                    errCode = 300002,
                                    errMsg = "loadFontFace:fail, download fail"
                                )
                                options.fail?.invoke(res)
                                options.complete?.invoke(res)
                            }
                        }

                        // Clears the in-flight mark so the family can be requested again. The
                        // callbacks run on the download thread.
                        override fun onFail(tag: String?) {
                            // 下载失败
                            requestFontMap.remove(family)
                            val res = NativeLoadFontFaceFail(
                                errCode = 300002,
                                errMsg = "loadFontFace:fail, download fail"
                            )
                            options.fail?.invoke(res)
                            options.complete?.invoke(res)
                        }
                    })
            }
        }
    }

    /**
     * Canonical paths resolve ".." before the check, and requiring the trailing separator also
     * rejects a sibling such as ".../font-x" that merely shares the prefix.
     */
    private fun requireInsideFontCache(file: File) {
        val base = File(UniSDKEngine.getApplication().cacheDir, "uni-net-cache/font").canonicalPath
        if (!file.canonicalPath.startsWith(base + File.separator)) {
            throw IllegalArgumentException("invalid font family")
        }
    }

    /**
     * Asset paths are opened from the app's assets after removing UniResource.ASSET_PATH when
     * present, or else the first 15 characters. Any other path is read from the file system, and a
     * null path returns null.
     */
    fun createTypeface(path: String?): Typeface? {
        if(null == path){
            return null
        }
        return if (DHFile.isAssetPath(path)) {
            if (path.startsWith(UniResource.ASSET_PATH)) {
                Typeface.createFromAsset(
                    UniSDKEngine.getApplication().assets,
                    path.substring(UniResource.ASSET_PATH.length)
                )
            } else {
                Typeface.createFromAsset(
                    UniSDKEngine.getApplication().assets,
                    path.substring(15)
                )
            }
        } else {
            Typeface.createFromFile(path)
        }
    }
}
