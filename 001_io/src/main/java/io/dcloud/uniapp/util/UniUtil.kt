/*
 * Converts loosely typed style and parameter values (numbers or strings with rpx, upx, px, em or %
 * suffixes) into pixels, dips, flex values and primitives, and bundles window, navigation bar,
 * screen, URL and file helpers. Suffixed strings go through getNumberValve to strip the unit, then
 * through value2px or rpx2px, which scale by UniSDKEngine.getScale() or by the top activity's
 * screen width against a design viewport. The object's init registers a UTS runtime adapter built
 * on these same conversions, so loading UniUtil wires the UTS rpx and device-pixel math to them.
 * Shared state is limited to the getInt LRU cache and the cached full-screen check.
 */
package io.dcloud.uniapp.util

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
import io.dcloud.animation.RpxConfig
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.flexbox.FlexUnit
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uts.Map
import io.dcloud.uts.utslib.IRuntimeAdapter
import io.dcloud.uts.utslib.UTSPlatform
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

object UniUtil {
    /**
     * Caches getInt results keyed by the trimmed string form of the input; holds up to 64 entries
     * and is shared by every caller regardless of the default they pass.
     */
    val sCache: LruCache<String, Int>
    const val PERCENT = '%'
    const val PX = "px"
    const val RPX = "rpx"
    const val EM = "em"
    const val DEG = "deg"
    const val UPX = "upx"
    const val BACK = ".."
    private val HUNDRED: Int = 100
    /**
     * Both adapter callbacks return dips: rpx2px first converts against a 750 design width to
     * physical pixels, then px2dip divides by the scale, so with screen width 1080 and scale 3,
     * 750 rpx gives 1080 px and then 360.
     */
    init { UTSPlatform.setRuntimeAdapter(object: IRuntimeAdapter {
            override fun rpx2px(value: Number): Number {
                return UniUtil.px2dip(UniUtil.rpx2px(value, 750f));
            }
            override fun devicePX2px(devicePX: Number): Number {
                return UniUtil.px2dip(devicePX);
            }
        });
        sCache = LruCache(64)
    }
    /**
     * Removes a trailing unit so the rest can be parsed, e.g. "12rpx" gives "12". rpx and upx must
     * be tested before px because both also end with "px". A "%" suffix is left in place, so
     * callers parsing "50%" fail and fall back.
     */
    private fun getNumberValve(value: Any): String {
        var str = value.toString().trim();
        if (str.endsWith(RPX)) {
            str = str.substring(0, str.indexOf(RPX));
        } else if (str.endsWith(UPX)) {
            str = str.substring(0, str.indexOf(UPX));
        } else if (str.endsWith(PX)) {
            str = str.substring(0, str.indexOf(PX));
        } else if (str.endsWith(EM)) {
            str = str.substring(0, str.indexOf(EM));
        }
        return str;
    }
    /**
     * Together these two flags memoize isAllScreenDevice for the life of the process.
     */
    @Volatile
    private var mHasCheckAllScreen = false;
    @Volatile
    private var mIsAllScreenDevice = false;
    /**
     * Scales a percentage of unit, e.g. raw "50" with unit 300 gives 150; the result is truncated
     * toward zero.
     */
    private fun parsePercent(raw: String, unit: Int): Int {
        return (raw.toFloat() / HUNDRED * unit).toInt();
    }
    private fun transferRpxAndUpx(stringWithWXPostfix: String?, viewport: Float): Float {
        if (stringWithWXPostfix == null) {
            return 0.000000f;
        }
        var value = stringWithWXPostfix;
        if (value.endsWith(RPX)) {
            value = stringWithWXPostfix.substring(0, stringWithWXPostfix.indexOf(RPX));
        } else if (value.endsWith(UPX)) {
            value = stringWithWXPostfix.substring(0, stringWithWXPostfix.indexOf(UPX));
        }
        return RpxConfig.getDesignWidth() / viewport * value.toFloat();
    }
    /**
     * Lets content lay out behind the status and navigation bars. The navigation colour is applied
     * first, which also sets the icon appearance, and the bar background is then made transparent
     * on API 26 and above.
     */
    internal fun setImmersive(window: Window, navigationBarColor: Int = 0) {
        if (navigationBarColor != 0) {
            setNavigationBarColor(window, navigationBarColor);
        }
        var uiFlags = window.decorView.systemUiVisibility;
        // 确保使用边到边显示
        uiFlags = (uiFlags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.decorView.systemUiVisibility = uiFlags;
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 26) {
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }
        // Short-edges mode lets the window extend into the display cutout along the short screen
        // edges.
        if (Build.VERSION.SDK_INT >= 28) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }
    /**
         * 根据距离计算动画时长，结果限制在 minTime 与 maxTime 之间
         */
    fun calculateAnimationTime(distance: Float, minTime: Int = 100, maxTime: Int = 500): Long {
        // The duration is 0.3 ms per unit of distance, clamped: 1000 gives 300, 100 gives 30
        // raised to 100, and 2000 gives 600 capped at 500.
        val time: Int = Math.min(maxTime, Math.max(minTime, Math.round(distance * 0.3f)));
        return time.toLong();
    }
    /**
         * 从WEB传入的val参数中，回去Boolean类型的返回
         * @param value Object(WEB 中不会处理任何类型的数据转化)
         * @return Boolean
         */
    fun getWebBoolean(value: Any?, df: Boolean = true): Boolean {
        // Only a missing value yields df; a Boolean is returned as is and any other non-null
        // value, even the string "false", counts as true.
        if (value == null) {
            return df;
        }
        return if (value is Boolean) value == true  else true;
    }
    /**
         * 对输入的val进行判段，看属性是不是有效的长度单位的属性
         * @param value Any
         * @return Boolean
         */
    fun isLength(value: Any?): Boolean {
        // Any Number passes. A string passes when it is all digits or ends with a known unit, so
        // "1.5" and "-3" fail while "-3px" and "50%" pass.
        if (value is Number) {
            return true;
        } else if (value is String) {
            val str = value.toString();
            if (TextUtils.isDigitsOnly(str) || str.endsWith(RPX) || str.endsWith(PX) || str.endsWith(PERCENT) || str.endsWith(EM) || str.endsWith(UPX)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reports the parsed value through valueSetter instead of returning it. An empty string gives
     * default, "auto" gives AUTO, rpx/upx keep the unconverted rpx number, px is scaled to a
     * point, % becomes a percent, and env/var expressions are kept as functions. When parsing
     * fails the setter is never called, so the target keeps whatever it held.
     */
    fun value2FlexValue(value: Any?, default: FlexValue = FlexValue.ZERO, valueSetter:(FlexValue)->Unit) {
        if (value is String) {
            val str = value.toString();
            if (str == "") {
                valueSetter(default);
                return;
            }
            val valuePrefix = str.trim().lowercase();
            if (valuePrefix == "auto") {
                valueSetter(FlexValue.AUTO);
                return;
            }
            try {
                if (valuePrefix.endsWith(UPX) || valuePrefix.endsWith(RPX)) {
                    valueSetter(FlexValue.rpxpoint(UniUtil.value2px(valuePrefix, default.value, throwError = true, rpx2px = false)));
                    return;
                } else if (valuePrefix.endsWith(PX)) {
                    valueSetter(FlexValue.point(UniUtil.value2px(valuePrefix, default.value, throwError = true, rpx2px = true)));
                    return;
                } else if (valuePrefix.endsWith(PERCENT)) {
                    val num = valuePrefix.substring(0, valuePrefix.lastIndexOf(PERCENT)).toFloat();
                    valueSetter(FlexValue.percent(num));
                    return;
                }
            }catch(e: Exception){
                return;
            }
            // Reached only for strings with none of the handled suffixes, so "var(--x)" is kept
            // verbatim while "2em" falls through to the numeric path below.
            if (valuePrefix.startsWith("env") || valuePrefix.startsWith("var")) {
                valueSetter(FlexValue.function(valuePrefix));
                return;
            }
        }
        // Numbers and leftover strings are read as dips: at scale 3, 10 gives point 30 and "2em"
        // gives 6. A null value becomes default.value scaled the same way.
        try {
            valueSetter(FlexValue(value2px(value, default.value, throwError = true, rpx2px = true), FlexUnit.POINT))
        }catch(e: Exception){
            return;
        }

    }
    /**
     * Returning variant of the callback form. Unlike that form it has no empty-string or env/var
     * cases, and any parse error is swallowed here so the fallback below decides the result.
     */
    fun value2FlexValue(value: Any?, default: FlexValue = FlexValue.ZERO): FlexValue {
        try {
            if (value is String) {
                val valuePrefix = value.toString().trim().lowercase();
                if (valuePrefix == "auto") {
                    return FlexValue.AUTO;
                } else if (valuePrefix.endsWith(UPX) || valuePrefix.endsWith(RPX)) {
                    return FlexValue.rpxpoint(UniUtil.value2px(valuePrefix, default.value, throwError = true, rpx2px = false));
                } else if (valuePrefix.endsWith(PX)) {
                    return FlexValue.point(UniUtil.value2px(valuePrefix, default.value, throwError = true, rpx2px = true));
                } else if (valuePrefix.endsWith(PERCENT)) {
                    val num = valuePrefix.substring(0, valuePrefix.lastIndexOf(PERCENT)).toFloat()
                    return FlexValue.percent(num)
                }
            } else if (value is Number) {
                return FlexValue.point(UniUtil.value2px(value, default.value, throwError = true, rpx2px = true));
            }
        } catch (e: Exception) {

        }
        // For a POINT default the value is parsed again without throwing, so an unparsable input
        // yields default.value scaled by the screen scale; any other default unit is returned
        // unchanged.
        return if (default.unit == FlexUnit.POINT) {
            FlexValue(UniUtil.value2px(value, default.value), FlexUnit.POINT);
        } else default;
    }
    /**
         * Any类型的值转化为px值
         * @param value Any
         * @return Float
         */
    fun value2px(value: Any?, f: Float = 0.000000f, throwError: Boolean = false, rpx2px: Boolean = true): Float {
        // throwError makes getFloat's NumberFormatException reach the caller; otherwise f replaces
        // the unparsable number. That fallback is then converted like the parsed value, so with
        // scale 3 and f 2, "abc" gives 6.
        if (value is Number) {
            return value2px(value as Number);
        } else if (value is String) {
            // Only "rpx" and "upx" are converted against the 750 design width here. Other strings
            // are stripped of their suffix and scaled as dips, so with scale 3 "12px" gives 36.
            if (value.endsWith(RPX) || value.endsWith(UPX)) {
                // With rpx2px false the raw rpx number is returned, which lets FlexValue.rpxpoint
                // keep the rpx unit for later conversion.
                if (rpx2px) {
                    return UniUtil.rpx2px(getFloat(value, f, throwError), 750f);
                }
                return getFloat(value, f, throwError);
            }
        }
        return value2px(getFloat(value, f, throwError));
    }
    /**
         * dip值转px值
         * **** 注意 这里是dip,而不是dpi ***
         * @param value Number //dip值
         * @return Float //像素值
         */
    fun value2px(value: Number): Float {
        // NaN and infinities pass through unscaled.
        if (value.toFloat().isInfinite() || value.toFloat().isNaN()) {
            return value.toFloat();
        }
        val fSize = value.toFloat() * UniSDKEngine.getScale();
        // Positive results below one pixel are raised to 1 so thin borders do not vanish: 0.4 dip
        // at scale 2 gives 0.8 and then 1. Zero and negative values are left alone.
        if (fSize > 0.005.toFloat() && fSize < 1) {
            return 1f;
        }
        return fSize;
    }
    /**
     * Maps design units to screen pixels through the top activity's screen width, e.g. 375 with
     * width 1080 and viewport 750 gives 540; positive results under 1 are raised to 1 as in
     * value2px.
     */
    fun rpx2px(value: Number, viewport: Float): Float {
        val valuePrefix = value.toFloat();
        val appHost = UniSDKEngine.getAppHost();
        val ac = appHost?.getActivityManager()?.getTopActivity();
        val fSize = valuePrefix * ViewUtils.getScreenWidth(ac) / viewport;
        if (fSize > 0.005.toFloat() && fSize < 1) {
            return 1f;
        }
        return fSize;
    }
    /**
         * 将传入的val的属性值转化为 dip像素值
         * @param value Any
         * @return Float
         */
    fun value2dip(value: Any?): Float {
        // Strings are unit-stripped and read as pixels; a value that is neither Number nor String,
        // including null, makes the cast throw.
        return if (value is Number) UniUtil.px2dip(value) else UniUtil.px2dip(getFloat(value as String))
    }
    fun px2dip(value: Number): Float {
        return value.toFloat() / UniSDKEngine.getScale();
    }
    /**
         * 将Any类型的val属性值返回为Float类型
         * @param value Any
         * @return Float
         */
    fun getFloat(value: Any): Float {
        return getFloat(value, 0.000000f);
    }
    /**
     * Empty strings and null give def, which is returned as is. A suffixed string such as "12px"
     * gives 12; "50%" fails to parse and, unless throwError is set, prints the stack trace and
     * gives def.
     */
    fun getFloat(value: Any?, def: Float, throwError: Boolean = false): Float {
        if (value == null) {
            return def;
        }
        try {
            if (value is String && (value.toString()).length == 0) {
                return def;
            }
            return getNumberValve(value).toFloat();
        } catch (e: Exception) {
            if (!throwError) {
                e.printStackTrace();
                return def;
            }else {
                throw e;
            }
        }
    }
    /**
         * 获取可信、可靠的、纯净的float值
         */
    fun getPureFloat(value: Any?, fallbackValue: Float): Float {
        // Unlike getFloat, no unit is stripped, so "12px" yields fallbackValue.
        if (value is Number) {
            return value.toFloat();
        } else if (value is String) {
            try {
                return value.toFloat();
            } catch (e: Exception) {

            }
        }
        return fallbackValue;
    }
    /**
         * 将any类型的val属性值 返回为String类型
         * @param value Any
         * @return String
         */
    fun getString(value: Any?): String? {
        return getString(value, null);
    }
    fun getString(value: Any?, df: String?): String? {
        if (value == null) {
            return df;
        }
        return if (value is String) value else value.toString();
    }
    /**
     * Only the exact lowercase strings "true" and "false" (or Booleans, via toString) change the
     * result; "TRUE", "1" or "yes" leave df.
     */
    fun getBoolean(value: Any?, df: Boolean): Boolean {
        var isBoolean = df;
        if (value != null) {
            if (TextUtils.equals("false", value.toString())) {
                isBoolean = false;
            } else if (TextUtils.equals("true", value.toString())) {
                isBoolean = true;
            }
        }
        return isBoolean;
    }
    fun getInt(value: Any?): Int {
        return getInt(value, 0);
    }
    fun getInt(value: Any?, df: Int): Int {
        if (value == null) {
            return df;
        }
        if (value is String) {
            if ((value.toString()).length == 0) {
                return df;
            }
        }
        var key = value.toString().trim();
        // A cached entry wins over df, so a key cached earlier is returned even when a later call
        // passes a different default.
        val cached = sCache.get(key);
        if (cached != null) {
            return cached;
        }
        var result: Int;
        try {
            // Parsing via Float truncates fractions, so "12.7px" gives 12.
            result = getNumberValve(key).toFloat().toInt();
        } catch (e: Exception) {
            result = df;
            e.printStackTrace();
        }
        // Results equal to df are not cached, so a failed parse is retried on each call.
        if (result != df) {
            sCache.put(key, result);
        }
        return result;
    }
    fun getLong(value: Any?): Long {
        return getLong(value, 0);
    }
    fun getLong(value: Any?, df: Long): Long {
        if (value == null) {
            return df;
        }
        if (value is String) {
            if ((value.toString()).length == 0) {
                return df;
            }
        }
        try {
            // toLong rejects fractions, so "1.5" falls back to df while "12px" gives 12.
            return getNumberValve(value).toLong();
        } catch (e: Exception) {
            e.printStackTrace();
            return df;
        }
    }
    fun getDouble(value: Any?): Double {
        try {
            if (value == null) {
                return 0.0;
            }
            return getNumberValve(value).toDouble();
        } catch (e: Exception) {
            e.printStackTrace()
            return 0.0;
        }
    }
    /**
     * Only the outer type is checked; the key and value types are not verified, so a wrong K or V
     * shows up later as a ClassCastException at the point of use.
     */
    fun <K, V>getUTSMap(value: Any?): Map<K, V>?  {
        if (value == null) {
            return null;
        } else if (value is Map<*, *>) {
            return value as Map<K, V>;
        }
        return null;
    }
    fun <K, V>getMap(value: Any?): Map<K, V>?  {
        if (value == null) {
            return null;
        } else if (value is Map<*, *>) {
            return value as Map<K, V>?;
        }
        return null;
    }
    fun <T>getList(value: Any?): List<T>?  {
        if (value == null) {
            return null;
        } else if (value is List<*>) {
            return value as List<T>?;
        }
        return null;
    }
    fun <T>getArray(value: Any?): Array<T>?  {
        if (value == null) {
            return null;
        } else if (value is Array<*>) {
            return value as Array<T>?;
        }
        return null;
    }
    /**
     * "50%" with unit 300 gives 150; values without % go through parseInt, so "12px" and "1.5"
     * both give 0, and null gives 0.
     */
    fun parseUnitOrPercent(raw: String?, unit: Int): Int {
        if (raw != null) {
            val pIndex = raw.lastIndexOf(PERCENT);
            if (pIndex != -1) {
                return parsePercent(raw.substring(0, pIndex), unit);
            } else {
                return parseInt(raw);
            }
        }
        return 0;
    }
    fun parseInt(value: String): Int {
        var intValue = 0;
        try {
            if (TextUtils.isEmpty(value)) {
                return intValue;
            }
            // Decimals are rejected outright and give 0 instead of being truncated.
            if (value.contains(".")) {
                return intValue;
            }
            intValue = value.toInt();
        } catch (e: NumberFormatException) {
            return intValue;
        }
        return intValue;
    }
    fun parseFloat(value: String?): Float {
        var floatValue = 0.000000f;
        try {
            if (value == null) {
                return floatValue;
            }
            if (TextUtils.isEmpty(value)) {
                return floatValue;
            }
            // The literal text "null" is treated like an empty value and gives 0.
            if (TextUtils.equals(value, "null")) {
                return floatValue;
            }
            floatValue = value.toFloat();
        } catch (e: NumberFormatException) {
            return floatValue;
        }
        return floatValue;
    }
    /**
     * Float.MAX_VALUE as precision means no limit on fraction digits.
     */
    fun fastGetFloat(raw: String): Float {
        return fastGetFloat(raw, Float.MAX_VALUE);
    }
    /**
     * Hand-rolled decimal parser that stops at the first non-digit instead of throwing. With
     * "-12.345px" and precision 2 it reads 12, then 3 and 4, stops at the digit limit and returns
     * -12.34. An empty string gives 0.
     */
    fun fastGetFloat(raw: String, precision: Float): Float {
        if (TextUtils.isEmpty(raw)) {
            return 0f;
        }
        var p = 1;
        var val1 = 0f;
        var index: Int;
        // p doubles as the sign flag: 0 marks a leading minus and negates the result at the end.
        if (raw[0] == '-') {
            index = 1;
            p = 0;
        } else if (raw[0] == '+') {
            index = 1;
        } else {
            index = 0;
        }
        for (i in index until raw.length) {
            if (raw[i] < '0' || raw[i] > '9') {
                index = i;
                break;
            }
            val1 = val1 * 10 + raw[i].code - 48f;
        }
        // If every character of the integer part was a digit, index still holds its start
        // position, so this check only sees '.' when the string itself begins with the dot, e.g.
        // ".5" gives 0.5.
        if (index < raw.length && raw[index] == '.') {
            var m = 10;
            var count = 0f;
            for (i in index + 1 until raw.length) {
                if (count++ >= precision) {
                    break;
                }

                if (raw[i] < '0' || raw[i] > '9') {
                    break;
                }
                val1 += (raw[i] - '0').toFloat() / m;
                m *= 10;
            }
        }

        return if (p != 0) val1 else val1 * -1;
    }
    /**
     * Resolves a length relative to pRelFloat: "10px" with scale 2 gives 20, "50%" with pRelFloat
     * 200 gives 100 (percentages are not scaled), and anything else unparsable gives pDeft.
     */
    fun parseFloat(pFloat: String?, pRelFloat: Float, pDeft: Float, scale: Float): Float {
        if (pFloat == null) {
            return pDeft;
        }
        val tp = pFloat.lowercase().let { if(it.endsWith(PX)) it.substring(0, it.length - 2) else it };
        var rf: Float? = pDeft;
        try {
            return tp.toFloat() * scale;
        } catch (ne: NumberFormatException) {
            if (tp.endsWith('%')) {
                val tf = tp.substring(0, tp.length - 1);
                try {
                    rf = pRelFloat * tf.toFloat() / HUNDRED;
                } catch (e: Exception) {

                }
            }
        }
        return rf as Float;
    }
    /**
     * Divides pixels by density relative to 160 dpi, e.g. 300 at 480 dpi gives 100.
     */
    fun dpiFromPx(size: Int, metrics: DisplayMetrics): Float {
        val densityDpi =
            metrics.densityDpi // 160dpi is the baseline density

        return size / (densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT);
    }
    /**
     * The dp-to-pixel result is rounded to the nearest whole pixel; pxFromSp below does the same
     * for sp and also follows the user's font scale.
     */
    fun pxFromDp(size: Float, metrics: DisplayMetrics?): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            size,
            metrics
        ).roundToInt();
    }
    fun pxFromSp(size: Float, metrics: DisplayMetrics?): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, size, metrics
        ).roundToInt();
    }
    /**
     * "__UNI__ABC" gives "uni.UNIABC"; ids without that prefix are only prefixed, e.g. "abc" gives
     * "uni.abc". replace acts on every occurrence of the marker, not just the first.
     */
    fun getUniAppPackage(appid: String): String {
        var originUniAppId = appid;
        if (originUniAppId.startsWith("__UNI__")) {
            originUniAppId = originUniAppId.replace("__UNI__", "UNI");
        }
        return "uni" + "." + originUniAppId;
    }
    fun deviceOrientation(context: Context): String {
        // Orientations other than landscape and portrait map to an empty string.
        return when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                "landscape";
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                "portrait";
            }
            else -> {
                ""
            }
        }
    }
    fun stripAnchor(url: String): String {
        return URLUtil.stripAnchor(url);
    }
    fun stripQuery(url: String): String {
        val index = url.indexOf('?');
        return if (index != -1) url.substring(0, index) else url;
    }
    /**
     * The anchor is cut before the query so a '?' inside a fragment is not mistaken for the start
     * of a query.
     */
    fun standardizedURL(basePath: String, pPath: String): String {
        var lPath = pPath;
        val bPath = stripQuery(stripAnchor(basePath));
        // A "./" path replaces the last segment of the base: base "pages/a/index.html?x=1" with
        // "./img.png" gives "pages/a/img.png". If the base has no '/', only the stripped relative
        // part is returned.
        if (lPath.startsWith("./")) {
            lPath = lPath.substring(2);
            val index = bPath.lastIndexOf('/');
            if (index >= 0) {
                return bPath.substring(0, index + 1) + lPath;
            }
        } else {
            var pi = lPath.indexOf("../");
            val last = bPath.lastIndexOf('/');
            if (last > -1) {
                val lastPath = bPath.substring(0, last);
                while (pi > -1) {
                    lPath = lPath.substring(BACK.length + 1)
                    pi = lPath.indexOf("../");
                }
                return "$lastPath/$lPath";
            }
            return lPath;
        }
        return lPath;
    }
    fun isNetPath(webviewUrl: String?): Boolean {
        return if (webviewUrl != null
            && (((webviewUrl.startsWith("http://") && !webviewUrl.startsWith("http://localhost")) or (webviewUrl.startsWith("https://") && !webviewUrl.startsWith(
                "https://localhost"
            ))) or ((webviewUrl.startsWith("rtmp://") && !webviewUrl.startsWith("rtmp://localhost")) or (webviewUrl.startsWith(
                "rtsp://"
            ) && !webviewUrl.startsWith("rtsp://localhost")))
                    )
        ) {
            true;
        } else false;
    }
    fun isEmpty(pObj: Any?): Boolean {
        // Also treats any value whose text is "null" in any case, such as "NULL", as empty; the
        // length check only avoids lowercasing longer strings.
        if (pObj == null || pObj == "") {
            return true;
        }
        if (pObj.toString().length == 4) {
            return pObj.toString().lowercase() == "null";
        }
        return false;
    }
    fun isFullScreen(activity: Activity?): Boolean {
        return if (activity != null) {
            if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                true;
            } else false;
        } else false;
    }
    /**
     * Only the first call computes anything; later calls return the cached answer whatever
     * activity they pass.
     */
    fun isAllScreenDevice(context: Activity): Boolean {
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice;
        }
        mHasCheckAllScreen = true;
        mIsAllScreenDevice = false;
        // API 版本过低
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return mIsAllScreenDevice;
        }
        // rootWindowInsets is null until the decor view is attached, in which case the cutout test
        // is skipped and the aspect ratio decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val displayCutout =
                if (context.window.decorView.rootWindowInsets != null) context.window.decorView.rootWindowInsets.displayCutout else null;
            if (displayCutout != null) {
                mIsAllScreenDevice = true;
                return mIsAllScreenDevice;
            }
        }
        val aspectRatio: Float;
        val point = Point();
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(
            point
        );
        // The ratio is taken long side over short side so orientation does not matter: 1080x2160
        // gives 2.0 and passes, 1080x1920 gives about 1.78 and fails.
        aspectRatio = if (point.x < point.y) {
            (point.y.toFloat() / point.x.toFloat());
        } else {
            (point.x.toFloat() / point.y.toFloat());
        }
        if (aspectRatio >= 1.97f) {
            mIsAllScreenDevice = true;
            return true;
        }
        return mIsAllScreenDevice;
    }
    /**
     * Looks among the decor view's direct children for a visible view whose resource entry name is
     * navigationBarBackground. Ids that are not resources make getResourceEntryName throw, and
     * those children are skipped.
     */
    fun isNavigationBarExist(activity: Activity): Boolean {
        val view = activity.window.decorView as ViewGroup;
        val count = view.childCount;
        for (i in 0 until count) {
            val child = view.getChildAt(i);
            val packageName = child.context.packageName;
            val id = child.id;
            if (id != -1) {
                try {
                    val resourceEntryName = activity.resources.getResourceEntryName(id);
                    if (NAVIGATION == resourceEntryName) {
                        if (child.visibility == View.VISIBLE) {
                            return true;
                        }
                    }
                } catch (e: Exception) {

                }
            }
        }
        return false;
    }
    private val NAVIGATION = "navigationBarBackground";
    /**
     * Rejects any path containing ".." or '%', e.g. "a/../b" and "a%2e" both fail.
     */
    fun isSafeEntryName(path: String): Boolean {
        return !path.contains(BACK) && !path.contains(PERCENT);
    }
    /**
     * Replaces any existing file with a PNG of the bitmap and returns whether the write finished.
     * A null path, a path without a parent directory or an I/O error is caught and gives false.
     * The bitmap is recycled only after a successful write.
     */
    fun saveBitmapToFile(bitmap: Bitmap, savePath: String?, isRecycle: Boolean): Boolean {
        var isSuccess = false;
        try {
            val file = File(savePath);
            val parentFile = file.parentFile;
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile()
            FileOutputStream(file).use { os ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            if (isRecycle) {
                bitmap.recycle();
            }
            isSuccess = true;
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return isSuccess;
    }
    /**
     * Does nothing below API 26. A colour of 0 still sets a transparent bar but leaves the icon
     * style untouched; otherwise light colours get dark icons.
     */
    internal fun setNavigationBarColor(window: Window, color: Int) {
        val android_v = Build.VERSION.SDK_INT
        if (android_v >= 26) {
            window.setNavigationBarColor(color);
            if (color != 0) {
                val isLightColor = ResourceUtils.isLightColor(color);
                // 对于支持的平台，尝试设置导航栏图标颜色
                if (android_v >= Build.VERSION_CODES.R) {
                    // On API 30 and above the insets controller sets the icon appearance, and
                    // returning here keeps the older flag path from also running.
                    WindowCompat.getInsetsController(
                        window,
                        window.decorView
                    ).isAppearanceLightNavigationBars = isLightColor;
                    return;
                }
                if (android_v >= Build.VERSION_CODES.O) {
                    var systemUiVisibility = window.decorView.systemUiVisibility;
                    if (isLightColor) {
                        // 使用深色图标
                        systemUiVisibility =
                            systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    } else {
                        // 使用浅色图标
                        systemUiVisibility = systemUiVisibility and
                                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv();
                    }
                    window.decorView.systemUiVisibility = systemUiVisibility;
                }
            }
        }
    }
    /**
     * Changes only the icon appearance, not the bar colour; a colour of 0 is ignored.
     */
    fun setNavigationBarStyle(window: Window, color: Int) {
        if (color != 0) {
            val isLightColor = ResourceUtils.isLightColor(color);
            // 对于支持的平台，尝试设置导航栏图标颜色
            WindowCompat.getInsetsController(
                window,
                window.decorView
            ).isAppearanceLightNavigationBars = isLightColor;
        }
    }
}
