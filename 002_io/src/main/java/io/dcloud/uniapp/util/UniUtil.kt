/*
 * Turns loosely typed style and configuration values into numbers, device-pixel lengths and
 * FlexValue layout values, and adds URL, path, screen and window helpers. Lengths pass through one
 * path: getNumberValve strips a unit suffix, getFloat or getInt parses the rest, and value2px
 * scales it. That scaling uses the engine scale for px, or the screen width over a 750 viewport
 * for rpx and upx. value2FlexValue wraps the result as a point, rpx point, percent, auto or
 * function value. Shared state is limited to the getInt cache and the cached full-screen check.
 * The init block registers a unit adapter with UTSPlatform the first time this object is touched.
 */
package io.dcloud.uniapp.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.URLUtil
import androidx.collection.LruCache
import androidx.core.view.WindowCompat
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uts.Map
import io.dcloud.uts.utslib.IRuntimeAdapter
import io.dcloud.uts.utslib.UTSPlatform
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/**
 * A singleton, so the init block runs once, on first access to any member, and that is when the
 * runtime adapter gets registered.
 */
object UniUtil {

    init {
        // 为UTSRuntime层目前部分单位转化使用
        // 目前默认使用rpx=>这个方法
        UTSPlatform.setRuntimeAdapter(object : IRuntimeAdapter {
            // Converts rpx to px against a 750-wide viewport, then divides by the engine scale: 75
            // rpx on a 1080 px screen at scale 3 gives 108 px, then 36.
            override fun rpx2px(value: Number): Number {
                return UniUtil.px2dip(UniUtil.rpx2px(value, 750f))
            }

            // Device pixels are only divided by the engine scale, so 90 at scale 3 gives 30.
            override fun devicePX2px(devicePX: Number): Number {
                return UniUtil.px2dip(devicePX)
            }
        })
    }

    /**
     * Read and written only by getInt, keyed by the trimmed text of the input; holds at most 64
     * parsed results.
     */
    val sCache = LruCache<String, Int>(64)

    /**
     * Strips one trailing unit so the rest can be parsed. rpx and upx are tested before px because
     * both also end in px. A percent sign is never stripped, so "50%" later fails to parse.
     */
    private fun getNumberValve(value: Any): String {
        var value = value.toString().trim()
        if (value.endsWith(RPX)) {
            value = value.substring(0, value.indexOf(RPX))
        } else if (value.endsWith(UPX)) {
            value = value.substring(0, value.indexOf(UPX))
        } else if (value.endsWith(PX)) {
            value = value.substring(0, value.indexOf(PX)) // px直接去掉
        } else if (value.endsWith(EM)) {
            value = value.substring(0, value.indexOf(EM)) // 先特殊处理掉em
        }
        return value
    }

    fun isLength(value: Any?): Boolean {
        if (value is Number) {
            return true;
        } else if (value is String) {
            // Digits-only strings count as lengths; any other string is judged by its suffix
            // alone, so "abcpx" passes here and fails later when parsed.
            return TextUtils.isDigitsOnly(value) || value.endsWith(RPX) || value.endsWith(PX) || value.endsWith(PERCENT) || value.endsWith(EM) || value.endsWith(UPX)
        }
        return false;
    }

    private fun parsePercent(raw: String, unit: Int): Int {
        // raw is the text before %, so "50" with unit 300 gives 0.5 * 300 = 150, truncated toward
        // zero.
        val percent = raw.toFloat().div(UniUtil.HUNDRED)
        return (percent * unit).toInt()
    }

    // 去掉 rpx/upx 后缀后按屏幕宽度与 viewport 的比例换算
    private fun transferRpxAndUpx(stringWithWXPostfix: String?, viewport: Float): Float {
        if (stringWithWXPostfix == null) {
            return 0f
        }
        var value = stringWithWXPostfix
        if (value.endsWith(RPX)) {
            value = value.substring(0, value.indexOf(RPX))
        } else if (value.endsWith(UPX)) {
            value = value.substring(0, value.indexOf(UPX))
        }
        val parseFloat = value.toFloat()
        // Scales by screen width over viewport: 10 with width 1080 and viewport 750 gives 14.4.
        // Non-numeric text throws NumberFormatException to the caller.
        return ViewUtils.getScreenWidth() / viewport * parseFloat
    }

    /**
     * Delivers the result through valueSetter. When parsing throws, the setter is not called, so
     * whatever the caller held before stays in place.
     */
    fun value2FlexValue(value:Any?, default: FlexValue = FlexValue.ZERO, valueSetter: (FlexValue) -> Unit) {
        if (value is String) {
            var value = value;
            // Only the exact empty string maps straight to the default; whitespace-only text is
            // trimmed below and ends up as a scaled default point.
            if (value == "") {
                valueSetter(default)
                return;
            }
            value = value.trim().lowercase()
            if (value.equals("auto")) {
                valueSetter(FlexValue.AUTO)
                return;
            } else if (value.endsWith("upx") || value.endsWith("rpx")) {
                try {
                    valueSetter(FlexValue.rpxpoint(UniUtil.value2px(value, default.toFloat(), true, false)))
                } catch (e: Exception) {
                }
                return
            } else if (value.endsWith("px")) {
                try {
                    valueSetter(FlexValue.point(UniUtil.value2px(value, default.toFloat(), true, true)));
                } catch (e: Exception) {
                }
                return;
            } else if (value.endsWith("%")) {
                try {
                    val percentText = value.substring(0, value.lastIndexOf("%"));
                    val v = percentText.toFloat();
                    valueSetter(FlexValue.percent(v));
                } catch (e: Exception) {
                }
                return;
            } else if (value.startsWith("env") || value.startsWith("var")) {
                valueSetter(FlexValue.function(value));
                return;
            }
        }


        // Numbers, unitless strings such as "12" and null land here. For null, getFloat returns
        // the default's float, which is then scaled like a px value.
        try {
            val pointValue = FlexValue(
                    UniUtil.value2px(value, default.toFloat(), true, true),
                    FlexValue.Unit.POINT
            )
            valueSetter(pointValue)
        } catch (e: Exception) {
        }
    }
    /**
     * Follows the same rules as the callback overload, but every failure falls through to the
     * default handling below instead of leaving the value unset.
     */
    fun value2FlexValue(value:Any?, default: FlexValue = FlexValue.ZERO):FlexValue {
        try {
            if (value is String) {
                var value = value.trim().lowercase()
                if (value.equals("auto")) {
                    return FlexValue.AUTO;
                } else if (value.endsWith("upx") || value.endsWith("rpx")) {
                    return FlexValue.rpxpoint(UniUtil.value2px(value, default.toFloat(), true, false));
                } else if (value.endsWith("px")) {
                    return FlexValue.point(UniUtil.value2px(value, default.toFloat(), true, true));
                } else if (value.endsWith("%")) {
                    val percentText = value.substring(0, value.lastIndexOf("%"));
                    val v = percentText.toFloat();
                    return FlexValue.percent(v);
                }
            } else if (value is Number) {
                return FlexValue.point(UniUtil.value2px(value, default.toFloat(), true, true));
            }
        } catch (e: Exception) {

        }
        // A POINT default gets a second, non-throwing attempt in which unparseable input resolves
        // to the scaled default float; any other default is returned unchanged.
        if (default.unit == FlexValue.Unit.POINT) {
            return FlexValue(
                    UniUtil.value2px(value, default.toFloat()),
                    FlexValue.Unit.POINT
            )
        }
        return default;
    }

    /**
     * Numbers and px or unitless strings are multiplied by the engine scale. rpx and upx strings
     * are measured against a 750 viewport when rpx2px is true, or returned as plain numbers
     * otherwise. f is the fallback used when parsing fails and throwError is false.
     */
    fun value2px(value: Any?, f: Float = 0f, throwError: Boolean = false, rpx2px: Boolean = true): Float {
        return when (value) {
            is Number -> {
                value2px(value)
            }
            is String -> {
                if (value.endsWith(RPX) || value.endsWith(UPX)) {
                    if(rpx2px){
                        // Example: "20rpx" on a 1080 px wide screen gives 20 * 1080 / 750 = 28.8.
                        rpx2px(getFloat(value, f, throwError), 750f);
                    }else{
                        getFloat(value, f, throwError);
                    }
                } else {
                    value2px(getFloat(value, f, throwError))
                }
            }
            else -> {
                value2px(getFloat(value, f, throwError))
            }
        }
    }

    /**
     * 解决px在小数时的精度问题
     */
    fun value2px(value: Number): Float {
        // 过滤无限值与 NaN
        if(value.toFloat().isInfinite() || value.toFloat().isNaN()){
            return value.toFloat();
        }
        var result = (value.toFloat() * UniSDKEngine.getScale())
        // Positive results above 0.005 but below one pixel are raised to 1: 0.1 at scale 3 gives
        // 0.3, then 1. Zero and negative results keep their value.
        if(result>0.005&&result<1){
            result = 1f
        }
        return result
    }

    /**
     * 将rpx转换为px
     */
    fun rpx2px(value: Number, viewport: Float): Float {
        val value = value.toFloat()
        val sdkEngine = UniSDKEngine.getAppHost();
        val activityManager = sdkEngine?.getActivityManager()
        // Screen width comes from the top activity when the host and its activity manager exist;
        // otherwise getScreenWidth receives null.
        var result = value * ViewUtils.getScreenWidth(
                if (activityManager != null) {
            activityManager.getTopActivity()
        } else {
            null
        })/ viewport
        // Applies the same floor as value2px: 0.5 rpx on a 1080 px screen is 0.72 px and becomes
        // 1.
        if(result>0.005&&result<1){
            result = 1f;//避免设置过小，无法正常显示。
        }
        return result
    }

    /**
     * 将value转化为dip
     */
    fun value2dip(value: Any?): Float {
        // Anything that is not a Number is cast to String, so null or other types throw
        // ClassCastException before any parsing.
        return when (value) {
            is Number -> {
                px2dip(value)
            }
            else -> {
                px2dip(getFloat(value as String))
            }
        }
    }

    /**
     * 将px转换为dip
     */
    fun px2dip(value: Number): Float {
        // The inverse of value2px, but without its one-pixel floor: 30 px at scale 3 gives 10.
        return value.toFloat() / UniSDKEngine.getScale()
    }

    fun getFloat(value: Any): Float {
        return getFloat(value, 0f, false)
    }

    /**
     * null and the empty string return def. Other parse failures print the stack trace and return
     * def, unless throwError is set, in which case the exception is rethrown.
     */
    fun getFloat(value: Any?, def: Float, throwError: Boolean = false): Float {
        if (value != null) {
            try {
                if (value is String && value.length == 0) {
                    return def
                }
                return getNumberValve(value).toFloat()
            } catch (e: Exception) {
                if (!throwError) {
                    e.printStackTrace()
                    return def
                }
                throw e
            }
        }
        return def
    }
    /**
     * Unlike getFloat, no unit is stripped, so "12px" returns fallbackValue.
     */
    fun getPureFloat(value: Any?, fallbackValue:Float): Float {
        return when(value){
            is Number -> value.toFloat()
            is String -> {
                try {
                    value.toFloat()
                } catch (e: Exception) {
                    fallbackValue
                }
            }
            else -> fallbackValue
        }
    }

    fun getString(value: Any?): String? {
        return getString(value, null)
    }

    fun getString(value: Any?, df: String?): String? {
        if (value == null) {
            return df
        }
        return if (value is String) value else value.toString()
    }

    /**
     * Compares the exact lowercase text of toString, so Booleans and "true"/"false" strings work,
     * while "TRUE", "1" or "yes" return df.
     */
    fun getBoolean(value: Any?, df: Boolean): Boolean {
        if (value == null) {
            return df
        }
        if (TextUtils.equals("false", value.toString())) {
            return false;
        }
        if (TextUtils.equals("true", value.toString())) {
            return true;
        }
        return df
    }

    fun getInt(value: Any?): Int {
        return getInt(value, 0)
    }

    /**
     * Parses through getNumberValve and truncates via Float, so "12.9px" gives 12.
     */
    fun getInt(value: Any?, df: Int): Int {
        if (value != null) {
            if (value is String && value.length == 0) {
                return df
            }
            val key = value.toString().trim()
            //already init
            val integer = sCache[key]
            if (integer != null) {
                return integer
            }
            var v = df
            try {
                v = getNumberValve(key).toFloat().toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Results equal to df are not cached, so failed parses and values matching the default
            // are parsed again on every call.
            if (v != df) {
                sCache.put(key, v)
            }
            return v
        }
        return df
    }

    fun getLong(value: Any?): Long {
        return getLong(value, 0)
    }

    fun getLong(value: Any?, df: Long): Long {
        if (value != null) {
            if (value is String && value.length == 0) {
                return df
            }
            try {
                // Parsed directly as Long, so decimal text such as "1.5" returns df, whereas
                // getInt truncates it.
                return getNumberValve(value).toLong()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return df
    }

    /**
     * Has no default parameter: null and unparseable input both give 0.0.
     */
    fun getDouble(value: Any?): Double {
        var value = value
        var value1 = 0.0
        if (value != null) {
            try {
                value = getNumberValve(value)
                value1 = value.toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return value1
    }

    /**
     * The cast is unchecked, so only the container type is verified, not its key, value or element
     * types; getMap, getList and getArray behave the same way.
     */
    fun <K, V> getUTSMap(value: Any?): Map<K, V>? {
        return if (value is Map<*, *>) { value as? Map<K, V> } else null
    }

    fun <K, V> getMap(value: Any?): Map<K, V>? {
        return if (value is Map<*, *>) { value as? Map<K, V> } else null
    }

    fun <T> getList(value: Any?): List<T>? {
        return if (value is List<*>) { value as? List<T> } else null
    }

    fun <T> getArray(value: Any?): Array<T>? {
        return if (value is Array<*>) { value as? Array<T> } else null
    }

    /**
     * 解析 单位 或者 百分比
     * @param raw
     * @param unit 百分比的基准值
     */
    fun parseUnitOrPercent(raw: String?, unit: Int): Int {
        // Only the last % is looked for. Text without one goes to parseInt, which returns 0 for
        // decimals and for text with units.
        if (raw == null) {
            return 0
        }
        val percent = raw.lastIndexOf('%')
        return if (percent != -1) {
            parsePercent(raw.substring(0, percent), unit)
        } else {
            parseInt(raw)
        }
    }

    /**
     * Returns 0 for empty text, for any text containing a dot, and for anything Int parsing
     * rejects, such as "12px".
     */
    fun parseInt(value: String): Int {
        var result = 0
        try {
            if (TextUtils.isEmpty(value)) {
                return 0
            }
            if (value.contains(".")) {
               return 0
            }
            result = value.toInt()
        } catch (e: NumberFormatException) {

        }
        return result
    }

    fun parseFloat(value: String?): Float {
        var result = 0f
        try {
            if (value == null) {
                return 0f
            }
            if (TextUtils.isEmpty(value)) {
                return 0f
            }
            // The literal text "null" is treated like a missing value and gives 0.
            if (TextUtils.equals(value, "null")) {
                return 0f
            }
            result = value.toFloat()
        } catch (e: NumberFormatException) {

        }
        return result
    }

    /**
     * Float.MAX_VALUE as precision puts no limit on decimal digits.
     */
    fun fastGetFloat(raw:String):Float{
        return fastGetFloat(raw, Float.MAX_VALUE)
    }
    /**
     * Reads an optional sign, integer digits, then at most precision decimal digits, stopping at
     * the first other character instead of throwing. So "12.5px" gives 12.5 and "abc" gives 0.
     * Example: "-3.25" with precision 1 gives 3 + 0.2 = 3.2, then -3.2.
     */
    fun fastGetFloat(raw: String, precision: Float): Float {
        if(TextUtils.isEmpty(raw)){
            return 0f
        }
        var index = 0
        var positive = true
        if (raw[index] == '-') {
            positive = false
            index++
        } else if (raw[index] == '+') {
            index++
        }

        var value = 0f
        while (index < raw.length && raw[index] >= '0' && raw[index] <= '9') {
            value = value * 10 + (raw[index] - '0')
            index++
        }

        if (index < raw.length && raw[index] == '.') {
            index++
            var divisor = 10
            var decimalPlaces = 0

            while (index < raw.length && decimalPlaces < precision && raw[index] >= '0' && raw[index] <= '9') {
                value += (raw[index] - '0').toFloat() / divisor
                divisor *= 10
                index++
                decimalPlaces++
            }
        }

        if (!positive) {
            value = -value
        }
        return value
    }

    /**
     * Numbers with or without a px suffix, in any letter case, are multiplied by scale. Only when
     * that parse fails is a percentage tried, taken of pRelFloat without scale: "50%" of 200 gives
     * 100. null and anything else return pDeft.
     */
    fun parseFloat(pFloat: String?, pRelFloat: Float, pDeft: Float, scale: Float): Float {
        if (pFloat == null) {
            return pDeft
        }
        var pValue = pFloat.lowercase()
        if (pValue.endsWith("px")) {
            pValue = pValue.substring(0, pValue.length - 2)
        }
        try {
            return pValue.toFloat() * scale
        } catch (e: NumberFormatException) {
            var result = pDeft
            if (pValue.endsWith(PERCENT)) {
                pValue = pValue.substring(0, pValue.length - 1)
                try {
                    val percent = pValue.toFloat()
                    result = percent * pRelFloat /  HUNDRED

                } catch (e1: Exception) {

                }
            }
            return result
        }
    }

    /**
     * 将px转换为dp
     *
     * @param size   px
     * @param metrics DisplayMetrics
     * @return dp
     */
    fun dpiFromPx(size: Int, metrics: DisplayMetrics): Float {
        // densityDpi over 160 is the density factor, so 300 px at 480 dpi gives 300 / 3 = 100 dp.
        return size / (metrics.densityDpi.toFloat() / 160)
    }

    /**
     * 将dp转换为px
     *
     * @param size   dp
     * @param metrics DisplayMetrics
     * @return px
     */
    fun pxFromDp(size: Float, metrics: DisplayMetrics?): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics).roundToInt()
    }

    /**
     * 将sp转换为px
     *
     * @param size    sp
     * @param metrics DisplayMetrics
     * @return px
     */
    fun pxFromSp(size: Float, metrics: DisplayMetrics?): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics).roundToInt()
    }

    /**
     * 依据appid 获取package
     * @param appid
     */
    fun getUniAppPackage(appid: String): String {
        // "__UNI__ABC" becomes "uni.UNIABC"; an id without that prefix only gains "uni.".
        val id = if (appid.startsWith("__UNI__")) {
            appid.replace("__UNI__", "UNI")
        } else {
            appid
        }
        return "uni.$id"
    }

    fun deviceOrientation(context: Context): String {
        val orientation = context.getResources().getConfiguration().orientation
        // Any configuration value other than portrait or landscape yields an empty string.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> return "portrait";
            Configuration.ORIENTATION_LANDSCAPE -> return "landscape";
            else -> return "";
        }
    }

    /**
     * 去除网络 URL 中的 anchor 信息。例如 https://host.example/a/b/c#ddddd 返回的就是 https://host.example/a/b/c
     *
     * @param url 原始的 URL
     * @return 去除 anchor 后的 URL
     */
    fun stripAnchor(url: String): String {
        return URLUtil.stripAnchor(url);
    }

    /**
     * 去除网络 URL 中的 查询信息。例如 https://host.example/a/b/c?first=a#ddddd 返回的就是 https://host.example/a/b/c
     *
     * @param url 原始的 URL
     */
    fun stripQuery(url: String): String {
        var url = url
        // Cuts at the first '?', so a fragment after a query is dropped with it, while "a/b#c"
        // without a query comes back unchanged.
        val indexOf = url.indexOf('?')
        if (indexOf != -1) {
            url = url.substring(0, indexOf)
        }
        return url
    }

    /**
     * 将 pPath 转换为基于 basePath 所在目录的路径
     *
     * @param basePath 基本路径
     * @param pPath    path
     */
    fun standardizedURL(basePath: String, pPath: String): String {
        var path = pPath
        // The anchor and query are removed first so the last slash is looked for in the path part
        // only.
        val path2 = stripQuery(stripAnchor(basePath))
        var result: String
        val i = path.indexOf("./")
        //相对路径
        if (i == 0) {
            path = path.substring(2)
            val end = path2.lastIndexOf('/')

            if (end >= 0) {
                result = path2.substring(0, end + 1) + path
                return result;
            }
        }

        var result2 = path
        val pathLevel = "../"
        // While "../" occurs anywhere, the first three characters are dropped; the result is then
        // joined to the base's own directory without walking up. For example, "../c.png" with base
        // "a/b/page.html" gives "a/b/c.png". A base without a slash leaves the path unchanged.
        var level = result2.indexOf(pathLevel)
        val end2 = path2.lastIndexOf('/')
        if(end2 > -1) {
            val parent = path2.substring(0, end2)
            while (level > -1){
                result2 = result2.substring(pathLevel.length)
                level = result2.indexOf(pathLevel)
            }
            result2 = "$parent/$result2"
        }
        return result2
    }

    /**
     * 是否是网络路径
     * @param webviewUrl
     */
    fun isNetPath(webviewUrl: String?): Boolean {
        return webviewUrl != null && (
                (webviewUrl.startsWith("http://") && !webviewUrl.startsWith("http://localhost"))
                || (webviewUrl.startsWith("https://") && !webviewUrl.startsWith("https://localhost"))
                || (webviewUrl.startsWith("rtmp://") && !webviewUrl.startsWith("rtmp://localhost"))
                || (webviewUrl.startsWith("rtsp://") && !webviewUrl.startsWith("rtsp://localhost"))
        )
    }

    fun isEmpty(pObj: Any?): Boolean {
        if (pObj == null || pObj == "") {
            return true
        } else {
            // Lowercasing happens only for four-character text, the only length that can equal
            // "null" in any letter case.
            if (pObj.toString().length == 4) {
                val pValue = pObj.toString().lowercase()
                if (pValue == "null") {
                    return true
                }
            }
        }
        return false
    }

    fun isFullScreen(activity: Activity?): Boolean {
        if (activity != null) {
            val params = activity.window.attributes
            val flags = params.flags
            // Tests only the FLAG_FULLSCREEN bit of the window's current flags; a null activity
            // counts as not full screen.
            return flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == WindowManager.LayoutParams.FLAG_FULLSCREEN
        }
        return false
    }

    /**
     * Together with mIsAllScreenDevice, this caches isAllScreenDevice for the process. The first
     * answer is reused whatever Activity later callers pass.
     */
    @Volatile
    private var mHasCheckAllScreen = false

    @Volatile
    private var mIsAllScreenDevice = false

    /**
     * 判断是否是全面屏
     */
    fun isAllScreenDevice(context: Activity): Boolean {
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice
        }
        // The flag is set before the answer is computed, and each return below leaves the stored
        // value equal to what it returns.
        mHasCheckAllScreen = true
        mIsAllScreenDevice = false
        // 低于 api 21的，都不会是全面屏。。。。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }
        // On API 28 and later a display cutout is enough. rootWindowInsets is null until the decor
        // view is attached; in that case the aspect-ratio test decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                context.window.decorView.rootWindowInsets != null &&
                context.window.decorView.rootWindowInsets.displayCutout != null
        ) {
            mIsAllScreenDevice = true
            return mIsAllScreenDevice
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point = Point()
        wm.defaultDisplay.getRealSize(point)
        var width: Float
        var height: Float
        // Sides are ordered so orientation does not matter: 1080 x 2340 gives about 2.17, which
        // reaches 1.97, while 1080 x 1920 gives about 1.78 and does not.
        if (point.x < point.y) {
            width = point.x.toFloat()
            height = point.y.toFloat()
        } else {
            width = point.y.toFloat()
            height = point.x.toFloat()
        }
        if ((height / width) >= 1.97f) {
            mIsAllScreenDevice = true
        }
        return mIsAllScreenDevice
    }


    /**
     * 是否存在NavigationBar
     */
    @SuppressLint("PrivateApi")
    fun isNavigationBarExist(activity: Activity): Boolean {
        // Looks for a visible direct child of the decor view whose resource entry name equals
        // NAVIGATION.
        val vp = activity.window.decorView as ViewGroup
        for (i in 0 until vp.childCount) {
            vp.getChildAt(i).context.packageName
            try {
                // getResourceEntryName throws for ids without a resource entry; that child is
                // skipped and the loop continues.
                if (vp.getChildAt(i).id != -1 && NAVIGATION == activity.getResources()
                        .getResourceEntryName(vp.getChildAt(i).id)
                ) {
                    if (vp.getChildAt(i).visibility == View.VISIBLE) {
                        return true
                    }
                }
            } catch (e: Exception) {
                //it is ok
            }
        }
        return false
    }

    fun isSafeEntryName(path: String): Boolean {
        // A text-only check: returns false when the path contains ".." or any percent sign, and
        // true otherwise; nothing is decoded or resolved.
        return !(path.contains("..") || path.contains("%"))
    }

    /**
     * @param bitmap     原图
     * @param savePath   存储路径
     * @param isRecycle  是否回收图片
     * @return 是否成功
     */
    fun saveBitmapToFile(bitmap: Bitmap, savePath: String?, isRecycle: Boolean): Boolean {
        // Any existing file at savePath is replaced with a PNG. Exceptions, including a null
        // savePath or a path without a parent, are printed and give false. The bitmap is recycled
        // only after writing, so it stays usable on failure.
        var isSuccess = false
        try {
            val filePic = File(savePath)
            if (!filePic.parentFile.exists()) {
                filePic.parentFile.mkdirs()
            }
            if (filePic.exists()) {
                filePic.delete()
            }
            filePic.createNewFile()
            // use closes the stream even when compress throws.
            FileOutputStream(filePic).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }
            if (isRecycle) {
                bitmap.recycle()
            }
            isSuccess = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return isSuccess
    }

    @SuppressLint("WrongConstant")
    internal fun setImmersive(window: Window, navigationBarColor: Int = Color.TRANSPARENT) {
        // A non-transparent colour also sets light or dark navigation icons through
        // setNavigationBarColor.
        if (navigationBarColor != Color.TRANSPARENT) {
            setNavigationBarColor(window, navigationBarColor)
        }
        var systemUiVisibility = window.decorView.systemUiVisibility
        // Fixed flag bits are ORed into the existing systemUiVisibility, so flags already set are
        // kept.
        systemUiVisibility = systemUiVisibility or 0x00000200 or 0x00000100 or 0x00000500
        window.decorView.systemUiVisibility = systemUiVisibility

        window.addFlags(Int.MIN_VALUE)
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.navigationBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    /**
     * 只对[Build.VERSION_CODES.O]以上有效
     * @param window 当前页面
     * @param color 导航栏颜色
     */
    internal fun setNavigationBarColor(window: Window, color: Int) {
        // Below API 26 nothing happens. Icon lightness follows ResourceUtils.isLightColor: on API
        // 30 and later through the insets controller, on 26–29 by setting or clearing
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR. A transparent colour changes only the bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.navigationBarColor = color
            if (color != Color.TRANSPARENT) {
                val light = ResourceUtils.isLightColor(color)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowCompat.getInsetsController(window, window.decorView)
                        .isAppearanceLightNavigationBars = light
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    var oldSystemUi = window.decorView.systemUiVisibility
                    oldSystemUi =
                        if (light) oldSystemUi or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else oldSystemUi and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    window.decorView.systemUiVisibility = oldSystemUi
                }
            }
        }
    }

    /**
     * 只对[Build.VERSION_CODES.R]以上修改成功
     */
    fun setNavigationBarStyle(window: Window, color: Int) {
        // Changes only the icon appearance, not the bar colour; a transparent colour leaves the
        // window untouched.
        if (color != Color.TRANSPARENT) {
            val light = ResourceUtils.isLightColor(color)
            WindowCompat.getInsetsController(window, window.decorView)
                .isAppearanceLightNavigationBars = light
        }
    }

    private const val HUNDRED = 100
    const val DEG = "deg"
    const val PX = "px"
    const val RPX = "rpx"
    const val UPX = "upx"
    const val EM = "em"
    /**
     * A Char, so endsWith(PERCENT) and lastIndexOf use the character overloads.
     */
    const val PERCENT = '%'
    const val BACK = ".."
    private const val NAVIGATION = "navigationBarBackground"
    // 计算动画时间
    fun calculateAnimationTime(distance: Float, minTime: Int = 100, maxTime: Int = 500): Long {
        // 按距离的 0.3 倍计算时间，并限制在 [minTime, maxTime] 内
        val time = Math.round(distance * 0.3f)
        // Example: 1000 gives 300; 100 gives 30, raised to 100; 2000 gives 600, capped at 500.
        return Math.min(maxTime, Math.max(minTime, time)).toLong()
    }

    // web 部分使用的布尔值判断
    fun getWebBoolean(value: Any?, def: Boolean = true): Boolean {
        // Unlike getBoolean, the string "false" or the number 0 yields true here.
        return when (value) {
            null -> def
            is Boolean -> value
            else -> true // 其他类型都返回true
        }
    }
}
