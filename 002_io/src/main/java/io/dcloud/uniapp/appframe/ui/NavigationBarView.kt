/*
 * Builds and restyles a page's top navigation bar as a ConstraintLayout. The bar's height is a
 * fixed bar height plus the current status-bar inset, and it hosts a title, back button, home
 * button, search input, split line and left and right button lists. There are two styling paths.
 * setStyle(Map) creates a title and back glyph in code and keeps the colour, text style and title
 * text in String fields. setStyle(JSONObject) decodes a NavigationBarStyle, inflates layout
 * ViewStubs on first use and keeps the model in mStyle, which updateByScroll then uses to fade a
 * "transparent" bar in as the page scrolls. Window-inset, orientation and multi-window callbacks
 * recompute the height, and a gesture detector forwards double taps to registered callbacks.
 */
package io.dcloud.uniapp.appframe.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.doOnTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import io.dcloud.transition.NavigationBarHelper
import io.dcloud.uniapp.R
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.appframe.ui.navigation.BackgroundDrawable
import io.dcloud.uniapp.appframe.ui.navigation.Button
import io.dcloud.uniapp.appframe.ui.navigation.ButtonDrawable
import io.dcloud.uniapp.appframe.ui.navigation.ButtonsAdapter
import io.dcloud.uniapp.appframe.ui.navigation.ButtonsItemDecoration
import io.dcloud.uniapp.appframe.ui.navigation.ButtonsViewHolder
import io.dcloud.uniapp.appframe.ui.navigation.NavigationBarStyle
import io.dcloud.uniapp.appframe.ui.navigation.NavigationBarUtil
import io.dcloud.uniapp.appframe.ui.navigation.setGravity
import io.dcloud.uniapp.runtime.INavigationBar
import io.dcloud.uniapp.runtime.UniNavigationBarSearchInputEvent
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.WindowInsetsManager
import kotlin.math.roundToInt
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * navigationId seeds the view id. appid and pageId locate, through UniAppManager, the app and page
 * that receive back presses and search events. Most child views are nullable and exist only after
 * the matching setter has created or inflated them.
 */
@SuppressLint("ViewConstructor")
class NavigationBarView(context: Context, var navigationId: String, var appid: String, var pageId: String) :
    ConstraintLayout(context), INavigationBar {
    /**
     * ignoreUnknownKeys lets the style JSON carry keys that NavigationBarStyle does not declare
     * without making decodeFromString throw.
     */
    private val mJson: Json by lazy { Json { ignoreUnknownKeys = true } }
    /**
     * Only onDoubleTap is overridden; it calls every registered callback in registration order.
     * The detector is created lazily on the first touch that reaches the bar.
     */
    private val mGestureDetector by lazy {
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                mDoubleClickCallbacks?.forEach { it() }
                return true
            }
        })
    }
    /**
     * Stays null until the first listener is added, so remove and clear do nothing before that.
     */
    internal var mDoubleClickCallbacks: MutableList<(() -> Unit)>? = null
    /**
     * Holds the last multi-window state passed to updateMultiWindowMode; repeated calls with the
     * same value are ignored.
     */
    private var mIsMultiWindow: Boolean = false
    /**
     * Read by getMStatusBarHeight and changed only through hideStatusBar, which skips calls that
     * would not change it.
     */
    private var mHideStatusBar = false
    /**
     * Holds the last orientation seen; onConfigurationChanged acts only when the new
     * configuration's orientation differs from it.
     */
    private var mOrientation: Int = context.resources.configuration.orientation
    /**
     * These three String fields are written only by setStyle(Map) and returned as they are by the
     * getters below. Their initial values match the defaults that method falls back to.
     */
    private var mNavigationBarBackgroundColor = "#F8F8F8"
    private var mNavigationBarTextStyle = "black"
    private var mNavigationBarTitleText = ""
    /**
     * Each mVs* field holds the view a ViewStub inflated into and also serves as the "already
     * inflated" flag. After inflation the stub is gone from the hierarchy, and looking up its id
     * returns null.
     */
    private var mVsTitle: View? = null
    private var mClTitle: ConstraintLayout? = null
    /**
     * mTvTitle and mTvBack are shared by both styling paths: the Map path creates them in code,
     * and the NavigationBarStyle path reassigns them to the inflated layout views.
     */
    private var mTvTitle: AppCompatTextView? = null
    private var mTvSubTitle: AppCompatTextView? = null
    private var mIvTitleIcon: AppCompatImageView? = null
    private var mVsSplitLine: View? = null
    private var mVSplitLine: View? = null
    private var mVsBack: View? = null
    private var mClBack: ConstraintLayout? = null
    private var mTvBack: AppCompatTextView? = null
    private var mTvBackTitle: AppCompatTextView? = null
    private var mTvBackBadge: AppCompatTextView? = null
    private var mVBackRedDot: View? = null
    private var mVsSearch: View? = null
    private var mClSearch: ConstraintLayout? = null
    private var mTvSearchIcon: AppCompatTextView? = null
    internal var mTvSearchClear: AppCompatTextView? = null
    private var mEtSearch: AppCompatEditText? = null
    private var mVsHome: View? = null
    private var mTvHome: AppCompatTextView? = null
    private var mVsLeft: View? = null
    private var mRvLeft: RecyclerView? = null
    private var mVsRight: View? = null
    private var mRvRight: RecyclerView? = null
    /**
     * Set only at the end of setStyle(JSONObject). updateByScroll and setButtonsUI read it, so
     * calling either before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mStyle: NavigationBarStyle

    init {
        // The ConstraintLayout constraints that target the bar itself use this id, so two bars
        // with the same navigationId get the same id.
        id = navigationId.hashCode()
        // Returning true consumes the gesture from ACTION_DOWN onward, which lets the detector
        // receive the rest of the event stream and recognise the second tap. Child views with
        // their own click listeners get their touches first.
        setOnTouchListener { _, event ->
            mGestureDetector.onTouchEvent(event)
            true
        }
    }

    /**
     * Decides the top inset the bar reserves, and requires the context to be an Activity or the
     * cast throws ClassCastException. In multi-window mode at the "bottom" position it uses the
     * platform status-bar height; other multi-window positions use the top of the system-bars
     * rect. A hidden status bar in landscape, or on a screen without a cutout, reserves 0. Every
     * other case reserves the full status-bar height, including a hidden bar in portrait under a
     * cutout.
     */
    private fun getMStatusBarHeight(): Int {
        var mStatusBarHeight = 0
        if (NavigationBarHelper.isMultiWindowMode(context as Activity)) {
            if (NavigationBarHelper.getMultiWindowPosition(context as Activity) == "bottom") {
                mStatusBarHeight = NavigationBarHelper.getStatusBarHeight(context)
            } else {
                mStatusBarHeight = WindowInsetsManager.systemBarsRect.top
            }
        } else if (mHideStatusBar && (this.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || !WindowInsetsManager.hasDisplayCutout)) {
            // 隐藏状态栏时，横屏或没有刘海屏
            mStatusBarHeight = 0
        } else {
            mStatusBarHeight = NavigationBarHelper.getStatusBarHeight(context)
        }
        return mStatusBarHeight
    }

    /**
     * Returns the raw colour string last accepted by setStyle(Map), not the parsed Int that was
     * applied to the background.
     */
    fun getNavigationBarBackgroundColor() = mNavigationBarBackgroundColor

    fun getNavigationBarTextStyle() = mNavigationBarTextStyle

    fun getNavigationBarTitleText() = mNavigationBarTitleText

    /**
     * Title for the Map path. The first call creates the text view and fixes its constraints from
     * back; later calls only change text and colour, so a later back value does not move it. A
     * null text or style leaves that attribute unchanged.
     */
    private fun setTitle(
        text: String? = null, style: String? = null, back: Boolean? = null
    ) {
        mTvTitle ?: let {
            val title = AppCompatTextView(context)
            with(title) {
                id = generateViewId()
                includeFontPadding = false
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(17)
                )
            }
            mTvTitle = title
            // 在父布局中添加子View
            val titleParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            with(titleParams) {
                // Inside with(titleParams), id resolves to the bar's own id because LayoutParams
                // has no id, so these constraints pin the title to the parent's top and bottom.
                topToTop = id
                bottomToBottom = id
                // With a back button, the title starts 10 units after the back glyph, and
                // horizontalBias 0 keeps it against that glyph. constrainedWidth keeps long text
                // inside the constraints so the END ellipsis applies. If mTvBack was never
                // created, the start constraint is UNSET.
                if (back == true) {
                    startToEnd = mTvBack?.id ?: LayoutParams.UNSET
                    endToEnd = id
                    horizontalBias = 0f
                    constrainedWidth = true
                    marginStart = UniUtil.value2px(10).toInt()
                    marginEnd = UniUtil.value2px(10).toInt()
                } else {
                    startToStart = id
                    endToEnd = id
                    constrainedWidth = true
                    // Without a back button the title is centred, with 70 units reserved on each
                    // side.
                    marginStart = UniUtil.value2px(70).toInt()
                    marginEnd = UniUtil.value2px(70).toInt()
                }
            }
            addView(title, titleParams)
        }
        mTvTitle?.apply {
            // 设置新的文字
            text?.let {
                setText(it)
            }
            // 更新新的颜色state
            style?.let {
                // Only "black" gives black text; any other non-null value, including an unknown
                // one, gives white.
                var color = Color.WHITE
                color = if (it == "black") {
                    Color.BLACK
                } else {
                    Color.WHITE
                }
                setTextColor(color)
            }
        }
    }

    /**
     * Back glyph for the Map path. back == null skips creation and only recolours an existing
     * glyph. false returns before recolouring and does not hide a glyph created earlier. true
     * creates the glyph once, pinned 5 units from the parent's start.
     */
    private fun setBackButton(back: Boolean? = null, style: String?) {
        if (back != null) {
            if (!back) {
                return
            }
            mTvBack ?: let {
                val mBackTitle = AppCompatTextView(context)
                with(mBackTitle) {
                    id = generateViewId()
                    includeFontPadding = false
                    // The glyph text below is drawn with the typeface from
                    // NavigationBarUtil.getTypeface.
                    mBackTitle.typeface = NavigationBarUtil.getTypeface(context)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(27))
                    text = "\ue601"
                    setOnClickListener {
                        // The back press is handed to the app found by appid; nothing happens if
                        // no app is registered under that id.
                        UniAppManager.findApp(appid)?.onBackPressed()
                    }
                }
                mTvBack = mBackTitle
                // 在父布局中添加子View
                val params =
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                with(params) {
                    marginStart = UniUtil.value2px(5).toInt()
                    topToTop = id
                    bottomToBottom = id
                    startToStart = id
                }
                addView(mBackTitle, params)
            }
        }
        // Uses the same colour rule as the title: "black" gives black, and anything else,
        // including null, gives white.
        mTvBack?.apply {
            // 更新新的颜色state
            setTextColor(if (style == "black") Color.BLACK else Color.WHITE)
        }
    }

    /**
     * Records the flag first, so later height calculations see it even when this call does not
     * resize. In multi-window mode getMStatusBarHeight ignores the flag. In portrait under a
     * cutout the hidden and shown heights are equal, so only landscape or cutout-free screens need
     * setNavigationBarHeight.
     */
    private fun hideStatusBar(hide: Boolean) {
        if (mHideStatusBar == hide) {
            return
        }
        mHideStatusBar = hide
        if (NavigationBarHelper.isMultiWindowMode(context as Activity)) {
            return
        }
        if (this.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || !WindowInsetsManager.hasDisplayCutout) {
            setNavigationBarHeight()
        }
    }

    /**
     * Height is 44 units converted to px and rounded, plus the status-bar inset. The same inset is
     * applied as top padding so the children sit below it. Example: if value2px(44) is 132.0 and
     * the inset is 72, the height is 204 with 72 px top padding. Does nothing while layoutParams
     * is null.
     */
    private fun setNavigationBarHeight() {
        val params = layoutParams ?: return
        params.height = UniUtil.value2px(44).roundToInt() + getMStatusBarHeight()
        layoutParams = params
        setPadding(0, getMStatusBarHeight(), 0, 0)
    }

    companion object {
        /**
         * Only "black" requests a light status-bar appearance (dark icons); any other value clears
         * it. API 30+ uses the insets controller, API 23 to 29 uses the legacy systemUiVisibility
         * flag, and older versions are left unchanged.
         */
        fun setStatusBarStyle(window: Window?, style: String) {
            if (window == null) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val mInsetsController = WindowCompat.getInsetsController(window, window.decorView)
                mInsetsController.isAppearanceLightStatusBars = style == "black"
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // XOR clears the flag here only because the branch first checks that the flag is
                // set; XOR on an unset flag would set it.
                val systemUiVisibility = window.decorView.systemUiVisibility
                if (style == "black") {
                    window.decorView.systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else if (systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                    // 判断是否包含这个状态值或flag
                    window.decorView.systemUiVisibility = systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        }

        /**
         * Reverse of setStatusBarStyle: a light appearance reads as "black" and anything else as
         * "white". Below API 23 the result is always "white", and a null window gives null.
         */
        fun getStatusBarStyle(window: Window?): String? {
            window ?: return null
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val isAppearanceLightStatusBars =
                    WindowCompat.getInsetsController(window, window.decorView)
                        .isAppearanceLightStatusBars
                if (isAppearanceLightStatusBars) {
                    "black"
                } else {
                    "white"
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val flags =
                    window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                if (flags == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                    "black"
                } else {
                    "white"
                }
            } else {
                "white"
            }
        }
    }

    /**
     * Styling for the Map path. With update false, every field is reset from the map, missing keys
     * take defaults, and all parts are applied. With update true, only keys present in the map are
     * applied. A null map returns with no change.
     */
    fun setStyle(style: Map<String, Any?>?, update: Boolean = false) {
        style ?: return
        // backgroundColor is the parsed Int. The String field is updated only when the parsed
        // colour differs from #F8F8F8. A non-string value resets the field to #F8F8F8, except on
        // an update that omits the key.
        var backgroundColor = Color.parseColor("#F8F8F8")
        (style["navigationBarBackgroundColor"] is String).let {
            if (it) {
                val styleColor = style["navigationBarBackgroundColor"] as? String
                backgroundColor = ResourceUtils.getColor(
                    styleColor, backgroundColor
                )
                if (null != styleColor && backgroundColor != Color.parseColor("#F8F8F8")) {
                    this.mNavigationBarBackgroundColor = styleColor
                }
            } else if (!update || style.containsKey("navigationBarBackgroundColor")) {
                this.mNavigationBarBackgroundColor = "#F8F8F8"
            }
        }
        // Missing or wrongly typed keys fall back to these defaults. An update leaves the fields
        // of keys it omits unchanged.
        if (!update || style.containsKey("navigationBarTextStyle")) {
            mNavigationBarTextStyle = style["navigationBarTextStyle"] as? String ?: "black"
        }
        if (!update || style.containsKey("navigationBarTitleText")) {
            mNavigationBarTitleText = style["navigationBarTitleText"] as? String ?: ""
        }
        // Both values are computed on every call, but in update mode autoBackButton is never used
        // and statusBarHidden is used only when its key is present.
        val autoBackButton = style["navigationBarAutoBackButton"] as? Boolean ?: true
        val statusBarHidden = style["hideStatusBar"] as? Boolean ?: false
        // Each update branch uses the field just updated above, so a text-style update recolours
        // the status bar, back glyph and title with the new value. setBackButton(null, …) only
        // recolours, but setTitle(null, …) still creates a centred title if none exists yet.
        if (update) {
            //原生样式修改
            if (style.containsKey("navigationBarBackgroundColor")) {
                setBackgroundColor(backgroundColor)
            }
            if (style.containsKey("navigationBarTextStyle")) {
                val mActivity = context as? Activity
                val mWindow = mActivity?.window
                setStatusBarStyle(mWindow, mNavigationBarTextStyle)
                setBackButton(null, mNavigationBarTextStyle)
                setTitle(null, mNavigationBarTextStyle)
            }
            if (style.containsKey("navigationBarTitleText")) {
                setTitle(text = mNavigationBarTitleText)
            }
            if (style.containsKey("hideStatusBar")) {
                hideStatusBar(statusBarHidden)
            }
        } else {
            setBackgroundColor(backgroundColor)
            val mActivity = context as? Activity
            val mWindow = mActivity?.window
            setStatusBarStyle(mWindow, mNavigationBarTextStyle)
            // The back glyph must exist before setTitle runs so the title can constrain itself to
            // mTvBack's id.
            setBackButton(back = autoBackButton, style = mNavigationBarTextStyle)
            setTitle(
                text = mNavigationBarTitleText,
                style = mNavigationBarTextStyle,
                back = autoBackButton
            )
            // Runs last so the height uses the final hidden state. Because hideStatusBar skips an
            // unchanged value and the field starts false, a first call with false does not resize.
            hideStatusBar(statusBarHidden)
        }
    }

    /**
     * Only a change of mode re-registers the insets listener. Each inset dispatch after that
     * recomputes the height and top padding through setNavigationBarHeight.
     */
    override fun updateMultiWindowMode(isMultiWindow: Boolean) {
        if (mIsMultiWindow == isMultiWindow) {
            return
        }
        mIsMultiWindow = isMultiWindow
        WindowInsetsManager.setOnApplyWindowInsetsListener(this) {
            setNavigationBarHeight()
        }
    }

    /**
     * Acts only on real orientation changes on screens with a display cutout, where
     * getMStatusBarHeight's result can differ by orientation when the status bar is hidden.
     * mOrientation is updated even when the cutout check then returns. The resize is posted, so it
     * runs on a later main-thread message rather than inside the insets callback.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (newConfig == null) return
        val orientation = newConfig.orientation
        if (mOrientation != orientation) {
            mOrientation = orientation
        } else {
            return
        }
        if (!WindowInsetsManager.hasDisplayCutout) {
            return
        }
        WindowInsetsManager.setOnApplyWindowInsetsListener(this) {
            post {
                setNavigationBarHeight()
            }
        }
    }

    /**
     * Title for the NavigationBarStyle path. The first call inflates vs_title and binds the title,
     * subtitle and icon views; every call then reapplies size, colour, overflow, alignment and
     * text. For the transparent type the container starts at alpha 0, and updateByScroll fades it
     * in.
     */
    private fun setTitle(style: NavigationBarStyle) {
        // 初始化
        if (mVsTitle == null) {
            // If the stub is not found, inflate is never called and mVsTitle stays null, so the
            // next call tries again.
            mVsTitle = findViewById<ViewStub?>(R.id.vs_title)?.inflate()
            // 初始化
            mClTitle = (findViewById<ConstraintLayout>(R.id.cl_title)?.also {
                if (style.type == "transparent") {
                    it.alpha = 0f
                }
            })
            mTvTitle = findViewById(R.id.tv_title)
            mTvSubTitle = findViewById(R.id.tv_sub_title)
            mIvTitleIcon = findViewById(R.id.iv_title_icon)
        }
        mTvTitle?.apply {
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(style.titleSize)
            )
            setTextColor(ResourceUtils.getColor(style.titleColor))
            // Any titleOverflow other than "ellipsis" turns ellipsizing off.
            ellipsize = if (style.titleOverflow == "ellipsis") TextUtils.TruncateAt.END else null

            // "left" and "auto" drop the end constraint so the text sits at the container's start;
            // other values keep the constraints from the layout file.
            if (style.titleAlign == "left" || style.titleAlign == "auto") {
                (layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = mClTitle?.id ?: ConstraintLayout.LayoutParams.UNSET
                    endToEnd = ConstraintLayout.LayoutParams.UNSET
                }.let {
                    layoutParams = it
                }
            }
            // A null titleText keeps the current text.
            style.titleText?.let {
                text = it
            }
        }
        mTvSubTitle?.apply {
            // An empty or null subtitleText hides the subtitle and skips all of its styling.
            if (TextUtils.isEmpty(style.subtitleText)) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(style.subtitleSize)
                )
                style.subtitleColor?.let {
                    setTextColor(ResourceUtils.getColor(it))
                }
                ellipsize = if (style.subtitleOverflow == "ellipsis") TextUtils.TruncateAt.END else null

                if (style.titleAlign == "left" || style.titleAlign == "auto") {
                    (layoutParams as ConstraintLayout.LayoutParams).apply {
                        startToStart = mClTitle?.id ?: ConstraintLayout.LayoutParams.UNSET
                        endToEnd = ConstraintLayout.LayoutParams.UNSET
                    }.let {
                        layoutParams = it
                    }
                }
                style.subtitleText?.let {
                    text = it
                }
            }
        }
        mIvTitleIcon?.apply {
            if (TextUtils.isEmpty(style.titleIcon)) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                // The icon path goes through NavigationBarUtil.convertIconPath first. Without
                // titleIconRadius the image loads as it is; with it, Glide rounds the corners to
                // that radius converted to px.
                if (style.titleIconRadius == null) {
                    Glide.with(context).load(NavigationBarUtil.convertIconPath(style.titleIcon))
                        .into(this)
                } else {
                    Glide.with(context).load(NavigationBarUtil.convertIconPath(style.titleIcon))
                        .transform(RoundedCorners(UniUtil.value2px(style.titleIconRadius).toInt())).into(this)
                }
                // When an icon is shown, the title and subtitle drop their parent start and end
                // constraints and follow the icon, 5 units after its end. This replaces the
                // left/auto constraint applied above.
                mTvTitle?.apply {
                    (layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                        startToStart = ConstraintLayout.LayoutParams.UNSET
                        endToEnd = ConstraintLayout.LayoutParams.UNSET
                        startToEnd = mIvTitleIcon?.id ?: ConstraintLayout.LayoutParams.UNSET
                        marginStart = UniUtil.value2px(5).toInt()
                    }.let {
                        layoutParams = it
                    }
                }
                mTvSubTitle?.apply {
                    (layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                        startToStart = ConstraintLayout.LayoutParams.UNSET
                        endToEnd = ConstraintLayout.LayoutParams.UNSET
                        startToEnd = mIvTitleIcon?.id ?: ConstraintLayout.LayoutParams.UNSET
                        marginStart = UniUtil.value2px(5).toInt()
                    }.let {
                        layoutParams = it
                    }
                }
            }
        }
    }

    /**
     * With no splitLine, any line inflated earlier is hidden and the method stops. Otherwise the
     * stub is inflated once, then the line is shown and sized to splitLine.height. For the
     * transparent type the line starts transparent, and setSplitLineUI later fades it in.
     */
    private fun setSplitLine(style: NavigationBarStyle) {
        val splitLine = style.splitLine
        if (null == splitLine) {
            mVSplitLine?.isGone = true
            return
        }
        // 初始化
        if (mVsSplitLine == null) {
            mVsSplitLine = findViewById<ViewStub?>(R.id.vs_split_line)?.inflate()
            // 初始化
            mVSplitLine = findViewById(R.id.view_split_line)
        }
        mVSplitLine?.isVisible = true
        mVSplitLine?.apply {
            setBackgroundColor(
                if (style.type == "transparent") Color.TRANSPARENT else ResourceUtils.getColor(
                    splitLine.color
                )
            )
            layoutParams?.apply {
                height = UniUtil.value2px(splitLine.height).toInt()
            }?.let {
                layoutParams = it
            }
        }
    }

    /**
     * Back button for the NavigationBarStyle path. With autoBackButton the stub is inflated once
     * and the whole back container is the click target. Without it, the container is hidden if it
     * exists.
     */
    private fun setBackButton(style: NavigationBarStyle) {
        if (style.autoBackButton) {
            // 初始化
            if (mVsBack == null) {
                mVsBack = findViewById<ViewStub>(R.id.vs_back)?.inflate()
                mClBack = (findViewById<ConstraintLayout>(R.id.cl_back)?.apply {
                    setOnClickListener {
                        UniAppManager.findApp(appid)?.onBackPressed()
                    }
                })
                mTvBack = findViewById<AppCompatTextView>(R.id.tv_back)?.apply {
                    typeface = NavigationBarUtil.getTypeface(context)
                    text = "\ue601"
                }
                mTvBackTitle = findViewById(R.id.tv_back_title)
                mTvBackBadge = findViewById(R.id.tv_back_badge)
                // The red dot is an oval filled red, with both sides set from "4px" through
                // value2px.
                mVBackRedDot = findViewById<View?>(R.id.view_back_red_dot)?.apply {
                    background = ShapeDrawable(OvalShape()).apply {
                        paint.color = Color.RED
                        setBounds(
                            0, 0, UniUtil.value2px("4px").toInt(), UniUtil.value2px("4px").toInt()
                        )
                    }
                }
            }
            mClBack?.isVisible = true

            val mBackBadgeTitle = style.backButton.badgeText
            // backButton.color falls back to titleColor, and colorPressed falls back to the alpha
            // variant of the resolved default. Example: with no color set and titleColor
            // "#000000", the default is black and the pressed state is changeColorAlpha(black).
            var mDefaultColor = style.backButton.color?.let {
                ResourceUtils.getColor(it, ResourceUtils.getColor(style.titleColor))
            } ?: ResourceUtils.getColor(style.titleColor)
            var mDefaultColorPressed = style.backButton.colorPressed?.let {
                ResourceUtils.getColor(it, NavigationBarUtil.changeColorAlpha(mDefaultColor))
            } ?: NavigationBarUtil.changeColorAlpha(mDefaultColor)
            val backTitle = style.backButton.title
            // A transparent bar draws the back button on a ButtonDrawable (backButton.background,
            // or the fixed fallback colour) and forces white glyphs, matching the state
            // updateByScroll sets below 5 of scroll.
            if (style.type == "transparent") {
                // 背景色
                mClBack?.apply {
                    background = ButtonDrawable(
                        "backButton", ResourceUtils.getColor(style.backButton.background, Color.parseColor("#7F333333"))
                    )
                }
                mDefaultColor = Color.WHITE
                mDefaultColorPressed = NavigationBarUtil.changeColorAlpha(Color.WHITE)
            }

            // 颜色：state
            mTvBack?.apply {
                setTextColor(
                    NavigationBarUtil.createColorStateList(
                        mStateDefaultColor = mDefaultColor, mStatePressedColor = mDefaultColorPressed
                    )
                )
                if (style.backButton.fontWeight == "bold") {
                    paint.isFakeBoldText = true
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(style.backButton.fontSize))
            }
            // 标题
            mTvBackTitle?.apply {
                // The back title shares the glyph's colour state list; an empty or null title
                // hides it.
                if (TextUtils.isEmpty(backTitle)) {
                    isGone = true
                } else {
                    isVisible = true
                    setTextColor(
                        NavigationBarUtil.createColorStateList(
                            mStateDefaultColor = mDefaultColor,
                            mStatePressedColor = mDefaultColorPressed
                        )
                    )
                    if (style.backButton.titleWeight == "bold") {
                        setTypeface(null, Typeface.BOLD)
                    }
                    text = backTitle
                }
            }
            // 小红点
            mTvBackBadge?.apply {
                // A non-empty badgeText shows a red rounded label with that text. The red dot
                // appears only when redDot is set and there is no badge text, so the two never
                // show together.
                if (TextUtils.isEmpty(mBackBadgeTitle)) {
                    isGone = true
                } else {
                    isVisible = true
                    background = GradientDrawable().apply {
                        cornerRadius = UniUtil.value2px(9)
                        setColor(Color.RED)
                    }
                    text = mBackBadgeTitle
                }
            }
            mVBackRedDot?.isVisible = style.backButton.redDot && TextUtils.isEmpty(mBackBadgeTitle)
        } else {
            mClBack?.isGone = true
        }
    }

    /**
     * Without an image, the bar gets a solid colour, which the transparent type then sets to alpha
     * 0 so updateByScroll can raise it. With an image, the work is posted so left, top, right and
     * bottom reflect the laid-out bounds that the BackgroundDrawable is built from.
     */
    private fun setBackground(style: NavigationBarStyle) {
        if (style.backgroundImage == null) {
            setBackgroundColor(ResourceUtils.getColor(style.backgroundColor))
            if (style.type == "transparent") {
                background?.alpha = 0
            }
        } else {
            post {
                val mRect = Rect(this.left, this.top, this.right, this.bottom)
                val mDrawable = BackgroundDrawable(
                    mRect
                )
                mDrawable.setBackground(appid, pageId, style.backgroundImage, style.backgroundRepeat)
                background = mDrawable
                if (style.type == "transparent") {
                    background?.alpha = 0
                }
            }
        }
    }

    /**
     * Search box for the NavigationBarStyle path. The first call that has a searchInput inflates
     * the stub and binds the views; each such call restyles them and sets their listeners. A null
     * searchInput hides the container.
     */
    private fun setSearchInput(style: NavigationBarStyle) {
        val mSearchInput = style.searchInput
        if (mSearchInput != null) {
            // 初始化
            if (mVsSearch == null) {
                mVsSearch = findViewById<ViewStub>(R.id.vs_search)?.inflate()
                // 初始化
                mClSearch = findViewById(R.id.cl_search)
                mTvSearchIcon = findViewById(R.id.tv_search_icon)
                mEtSearch = findViewById(R.id.et_search)
                mTvSearchClear = findViewById(R.id.tv_search_clear)
            }
            mClSearch?.isVisible = true
            val autoFocus = mSearchInput.autoFocus
            val align = mSearchInput.align
            val placeholder = mSearchInput.placeholder
            // placeholderColor tints both the hint text and the icon view.
            val placeholderColor =
                ResourceUtils.getColor(mSearchInput.placeholderColor, Color.parseColor("#FFCCCCCC"))
            val disabled = mSearchInput.disabled
            // 输入框容器
            mClSearch?.apply {
                background = GradientDrawable().apply {
                    setColor(
                        ResourceUtils.getColor(mSearchInput.backgroundColor, Color.parseColor("#8FFFFFFF"))
                    )
                    cornerRadius = UniUtil.value2px(mSearchInput.borderRadius)
                }
            }
            // icon
            mTvSearchIcon?.apply {
                typeface = NavigationBarUtil.getTypeface(context)
                text = "\ue660"
                setTextColor(placeholderColor)
                // The separate icon view is shown only for "left" alignment (compared ignoring
                // case); other alignments put the glyph into the hint instead.
                isVisible = align.equals("left", true)
            }
            // 输入框
            mEtSearch?.apply {
                // icon
                typeface = NavigationBarUtil.getTypeface(context)
                // 不可用
                isCursorVisible = !disabled
                // A disabled field cannot take focus, so it cannot be typed into; taps reach the
                // click listener set below instead.
                isFocusable = !disabled
                isFocusableInTouchMode = !disabled
                // placeholder
                setHintTextColor(placeholderColor)
                // For non-left alignment the hint is the glyph, a space and the placeholder, and
                // the field's icon typeface draws the glyph. Example: align "center" with
                // placeholder "Search" gives the glyph followed by " Search".
                if (align == "left") {
                    placeholder?.let {
                        hint = it
                    }
                } else {
                    hint = "\ue660 ${placeholder ?: ""}"
                }
                setTextColor(ResourceUtils.getColor(mSearchInput.color, Color.BLACK))
                // align
                setGravity(align = align)
                // 输入修改
                doOnTextChanged { text, _, _, _ ->
                    mTvSearchClear?.isVisible = !text.isNullOrEmpty()
                }
                // focus
                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        // On focus the text moves to the start and the icon view takes over from
                        // the glyph in the hint, so the hint becomes the bare placeholder.
                        gravity = Gravity.START
                        mTvSearchIcon?.isVisible = true
                        placeholder?.let {
                            hint = it
                        }
                    } else {
                        // On losing focus, alignment and icon visibility are restored only if the
                        // field is empty; the hint keeps the bare placeholder set on focus.
                        if (text?.length == 0) {
                            setGravity(align = align)
                            mTvSearchIcon?.isVisible = align.equals("left", true)
                        }
                    }
                }
                // onConfirm
                setOnEditorActionListener { v, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Only the IME search action is handled: it sends the current text to the
                        // page found by pageId and consumes the action. Other actions return false
                        // so the default handling runs.
                        val mEvent = UniNavigationBarSearchInputEvent(
                            "onNavigationBarSearchInputConfirmed", v.text.toString()
                        )
                        UniAppManager.findApp(appid)?.findPageAllById(pageId)?.dispatchPageEvent(
                            mEvent.type, mEvent
                        )
                        return@setOnEditorActionListener true
                    }
                    return@setOnEditorActionListener false
                }
                // onClicked
                setOnClickListener {
                    if (disabled) {
                        // Clicks are reported only when the field is disabled, where the box acts
                        // as a button.
                        val mEvent = UniPageEvent("onNavigationBarSearchInputClicked")
                        UniAppManager.findApp(appid)?.findPageAllById(pageId)?.dispatchPageEvent(
                            mEvent.type, mEvent
                        )
                    }
                }
                // 是否在页面打开时聚焦
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself on the first layout pass, so the keyboard
                        // request runs at most once per registration, after the field has been
                        // laid out.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        if (autoFocus) {
                            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.showSoftInput(this@apply, InputMethodManager.SHOW_IMPLICIT)
                        }
                    }
                })
            }
            // Clearing the text fires the text watcher above, which hides this button again.
            mTvSearchClear?.apply {
                typeface = NavigationBarUtil.getTypeface(context)
                text = "\ue650"
                background = GradientDrawable().apply {
                    cornerRadius = 100f
                    setColor(Color.parseColor("#FFB6B6B6"))
                }
                setOnClickListener {
                    mEtSearch?.setText("")
                }
            }
            if (autoFocus) {
                // Focus is requested right away, which runs the focus listener; the keyboard
                // itself is requested later by the layout listener.
                mEtSearch?.requestFocus()
            }
        } else {
            mClSearch?.isGone = true
        }
    }

    /**
     * Follows the back button's pattern: the stub is inflated once, and a transparent bar gets a
     * ButtonDrawable background, white glyphs and a smaller glyph size (22 instead of 27 units).
     * Without homeButton, an existing view is hidden.
     */
    private fun setHomeButton(style: NavigationBarStyle) {
        if (style.homeButton) {
            // 初始化
            if (mVsHome == null) {
                mVsHome = findViewById<ViewStub>(R.id.vs_home)?.inflate()
                // 初始化
                mTvHome = findViewById(R.id.tv_home)
            }
            mTvHome?.isVisible = true
            var mDefaultColor = ResourceUtils.getColor(style.titleColor)
            var mDefaultColorPressed = NavigationBarUtil.changeColorAlpha(mDefaultColor)
            var mButtonSize = UniUtil.value2px(27)
            if (style.type == "transparent") {
                // 背景色
                mTvHome?.apply {
                    background = ButtonDrawable(null, Color.parseColor("#7F333333"))
                }
                mDefaultColor = Color.WHITE
                mDefaultColorPressed = NavigationBarUtil.changeColorAlpha(Color.WHITE)
                mButtonSize = UniUtil.value2px(22)
            }
            // 颜色：state
            mTvHome?.apply {
                typeface = NavigationBarUtil.getTypeface(context)
                text = "\ue605"
                setOnClickListener {

                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mButtonSize)
                setTextColor(
                    NavigationBarUtil.createColorStateList(
                        mStateDefaultColor = mDefaultColor, mStatePressedColor = mDefaultColorPressed
                    )
                )
            }
        } else {
            mTvHome?.isGone = true
        }
    }

    /**
     * Splits the buttons by float into two horizontal RecyclerViews; buttons with any other float
     * value are not shown. A null list returns early, and an empty side leaves an existing list as
     * it was. Each adapter receives the style only when it is first created; later calls pass only
     * new data.
     */
    private fun setButtons(style: NavigationBarStyle) {
        val buttons = style.buttons ?: return
        val leftButtons = buttons.filter { it.float == "left" }
        if (leftButtons.isNotEmpty()) {
            // 初始化
            if (mVsLeft == null) {
                mVsLeft = findViewById<ViewStub>(R.id.vs_left)?.inflate()
                mRvLeft = findViewById<RecyclerView>(R.id.rv_left)?.apply {
                    adapter = ButtonsAdapter(style).also {
                        it.updateData(leftButtons)
                    }
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    addItemDecoration(ButtonsItemDecoration("left"))
                }
            } else {
                (mRvLeft?.adapter as ButtonsAdapter).updateData(
                    leftButtons
                )
            }
        }
        val rightButtons = buttons.filter { it.float == "right" }
        if (rightButtons.isNotEmpty()) {
            // 初始化
            if (mVsRight == null) {
                mVsRight = findViewById<ViewStub>(R.id.vs_right)?.inflate()
                mRvRight = findViewById<RecyclerView>(R.id.rv_right)?.apply {
                    adapter = ButtonsAdapter(style).also {
                        it.updateData(rightButtons)
                    }
                    // reverseLayout true lays the right buttons out from the end edge, so the
                    // first right button sits outermost.
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
                    addItemDecoration(ButtonsItemDecoration("right"))
                    // With a home button, the right list ends at the home button instead of at the
                    // parent's end.
                    if (style.homeButton) {
                        (layoutParams as ConstraintLayout.LayoutParams).apply {
                            endToStart = mTvHome?.id ?: ConstraintLayout.LayoutParams.UNSET
                            endToEnd = ConstraintLayout.LayoutParams.UNSET
                        }.let {
                            layoutParams = it
                        }
                    }
                }
            } else {
                (mRvRight?.adapter as ButtonsAdapter).updateData(
                    rightButtons
                )
            }
        }
    }

    // 标题对齐
    private fun setTitleLayoutAlign(style: NavigationBarStyle) {
        // Must run after setBackButton and setButtons, because it reads whether the left list and
        // back container exist and are visible. "center" pins the title container to both parent
        // edges.
        if (style.titleAlign == "center") {
            mClTitle?.apply {
                (layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = this@NavigationBarView.id
                    endToEnd = this@NavigationBarView.id
                }.let {
                    layoutParams = it
                }
            }
        } else {
            // 有left按钮或back按钮时标题起始位置接在其后，否则对齐父布局起始位置
            mClTitle?.apply {
                (layoutParams as ConstraintLayout.LayoutParams).apply {
                    // Exactly one start constraint is active. startToStart is cleared whenever
                    // startToEnd will attach to the left buttons, or failing those to the back
                    // container; the left buttons win when both are visible.
                    startToStart =
                        if ((mRvLeft != null && mRvLeft?.isVisible == true) || (mClBack != null && mClBack?.isVisible == true)) {
                            ConstraintLayout.LayoutParams.UNSET
                        } else {
                            this@NavigationBarView.id
                        }
                    startToEnd =
                        if (mRvLeft != null && mRvLeft?.isVisible == true) {
                            mRvLeft?.id ?: ConstraintLayout.LayoutParams.UNSET
                        } else if (mClBack != null && mClBack?.isVisible == true) {
                            mClBack?.id ?: ConstraintLayout.LayoutParams.UNSET
                        } else {
                            ConstraintLayout.LayoutParams.UNSET
                        }
                }.let {
                    layoutParams = it
                }
            }
        }
    }

    /**
     * Alpha 0 and 1 are handled exactly; values in between scale the colour's alpha through
     * changeColorAlpha. A null colour uses the fixed grey fallback, which is also passed to
     * ResourceUtils.getColor as its default.
     */
    private fun setSplitLineUI(mStateColor: String? = null, alpha: Float) {
        val mDefaultColor = if (mStateColor == null) {
            Color.parseColor("#FFCCCCCC")
        } else {
            ResourceUtils.getColor(mStateColor, Color.parseColor("#FFCCCCCC"))
        }
        if (alpha == 0f) {
            mVSplitLine?.setBackgroundColor(Color.TRANSPARENT)
        } else if (alpha == 1f) {
            mVSplitLine?.setBackgroundColor(mDefaultColor)
        } else {
            mVSplitLine?.setBackgroundColor(
                NavigationBarUtil.changeColorAlpha(
                    mDefaultColor, alpha
                )
            )
        }
    }

    /**
     * Recolours the home glyph. The background is repainted only when it is a ButtonDrawable,
     * which setHomeButton installs for the transparent type.
     */
    private fun setHomeButtonUI(
        mStateBackgroundColor: Int,
        mStateDefaultColor: Int,
        mStatePressedColor: Int = NavigationBarUtil.changeColorAlpha(mStateDefaultColor),
    ) {
        mTvHome?.apply {
            val mDrawable = (background as? ButtonDrawable)
            mDrawable?.setPaintColor(mStateBackgroundColor)
            setTextColor(
                NavigationBarUtil.createColorStateList(
                    mStateDefaultColor = mStateDefaultColor, mStatePressedColor = mStatePressedColor
                )
            )
        }
    }

    /**
     * A null pressed colour (allowed here, unlike in setHomeButtonUI) is replaced by the alpha
     * variant of the default colour. The glyph and back title share the colours, and the container
     * background is repainted only if it is a ButtonDrawable.
     */
    private fun setBackButtonUI(
        mStateBackgroundColor: Int,
        mStateDefaultColor: Int,
        mStatePressedColor: Int? = NavigationBarUtil.changeColorAlpha(mStateDefaultColor),
    ) {
        mTvBack?.apply {
            setTextColor(
                NavigationBarUtil.createColorStateList(
                    mStateDefaultColor = mStateDefaultColor,
                    mStatePressedColor = mStatePressedColor ?: NavigationBarUtil.changeColorAlpha(mStateDefaultColor)
                )
            )
        }
        mTvBackTitle?.apply {
            setTextColor(
                NavigationBarUtil.createColorStateList(
                    mStateDefaultColor = mStateDefaultColor,
                    mStatePressedColor = mStatePressedColor ?: NavigationBarUtil.changeColorAlpha(mStateDefaultColor)
                )
            )
        }
        mClBack?.apply {
            val mDrawable = (background as? ButtonDrawable)
            mDrawable?.setPaintColor(mStateBackgroundColor)
        }
    }

    /**
     * Finds a button's on-screen view by its index among mStyle's buttons on the same float side,
     * then takes the layout manager's child at that index. indexOf finds the first equal entry,
     * and any float other than "left" is looked up in the right list. Nothing happens if the
     * button list, the layout manager or that child does not exist.
     */
    private fun setButtonsUI(
        target: Button,
        mStateBackgroundColor: Int,
        mStateDefaultColor: Int,
        mStatePressedColor: Int? = NavigationBarUtil.changeColorAlpha(mStateDefaultColor),
    ) {
        val buttons = mStyle.buttons ?: return
        if (target.float == "left") {
            val leftButtons = buttons.filter { it.float == "left" }
            val index = leftButtons.indexOf(target)
            val lm = mRvLeft?.layoutManager
            val targetView = lm?.getChildAt(index)
            if (mRvLeft != null && lm != null && targetView != null) {
                val b = mRvLeft!!.getChildViewHolder(targetView)
                val v = (b as? ButtonsViewHolder)?.button
                if (v != null) {
                    val mDrawable = (v.background as? ButtonDrawable)
                    mDrawable?.setPaintColor(mStateBackgroundColor)
                    v.setTextColor(
                        NavigationBarUtil.createColorStateList(
                            mStateDefaultColor = mStateDefaultColor,
                            mStatePressedColor = mStatePressedColor
                                ?: NavigationBarUtil.changeColorAlpha(mStateDefaultColor)
                        )
                    )
                }
            }
        } else {
            val rightButtons = buttons.filter { it.float == "right" }
            val index = rightButtons.indexOf(target)
            val lm = mRvRight?.layoutManager
            val targetView = lm?.getChildAt(index)
            if (mRvRight != null && lm != null && targetView != null) {
                val b = mRvRight!!.getChildViewHolder(targetView)
                val v = (b as? ButtonsViewHolder)?.button
                if (v != null) {
                    val mDrawable = (v.background as? ButtonDrawable)
                    mDrawable?.setPaintColor(mStateBackgroundColor)
                    v.setTextColor(
                        NavigationBarUtil.createColorStateList(
                            mStateDefaultColor = mStateDefaultColor,
                            mStatePressedColor = mStatePressedColor
                                ?: NavigationBarUtil.changeColorAlpha(mStateDefaultColor)
                        )
                    )
                }
            }
        }
    }

    /**
     * Decoding comes first: the fastjson object is re-serialised and parsed with mJson, so a
     * decode failure throws before any view changes. The setters run in dependency order, with
     * setTitleLayoutAlign last, and mStyle is stored only after all of them.
     */
    fun setStyle(style: JSONObject) {
        val styleModel = mJson.decodeFromString<NavigationBarStyle>(style.toJSONString())
        // 样式设置
        setTitle(styleModel)
        setBackground(styleModel)
        setSplitLine(styleModel)
        setBackButton(styleModel)
        setSearchInput(styleModel)
        setHomeButton(styleModel)
        setButtons(styleModel)
        setTitleLayoutAlign(styleModel)
        this.mStyle = styleModel
    }

    // transparent类型的样式滚动更新
    override fun updateByScroll(scrollY: Float) {
        // Bars of any other type ignore scrolling. scrollY is compared directly with 5 and with
        // coverage converted through value2px.
        if (mStyle.type != "transparent") {
            return
        }
        // Phase one: a fully transparent bar, white glyphs over the button backgrounds, and a
        // hidden title and split line.
        if (scrollY < 5f) {
            background.alpha = 0
            setBackButtonUI(
                ResourceUtils.getColor(mStyle.backButton.background), Color.WHITE
            )
            setHomeButtonUI(Color.parseColor("#7F333333"), Color.WHITE)
            // Every configured button is recoloured, including those on a side whose list was
            // never created; setButtonsUI skips those.
            mStyle.buttons?.forEach {
                setButtonsUI(it, Color.parseColor("#7F333333"), Color.WHITE)
            }
            mClTitle?.alpha = 0f
            setSplitLineUI(null, 0f)
        } else if (scrollY < UniUtil.value2px(mStyle.coverage)) {
            // Phase two: alpha = scrollY / coverage in px. Example: coverage of 300 px and scrollY
            // 150 give alpha 0.5, so the background alpha is (255 × 0.5).toInt() = 127. Button
            // backgrounds go through changeColorAlpha with 1 - alpha = 0.5, and glyph colours with
            // 0.5.
            val alpha = scrollY / UniUtil.value2px(mStyle.coverage)
            background.alpha = (255 * alpha).toInt()
            setBackButtonUI(
                NavigationBarUtil.changeColorAlpha(
                    ResourceUtils.getColor(mStyle.backButton.background), 1 - alpha
                ), NavigationBarUtil.changeColorAlpha(
                    mStyle.backButton.color?.let {
                        ResourceUtils.getColor(it, ResourceUtils.getColor(mStyle.titleColor))
                    } ?: ResourceUtils.getColor(mStyle.titleColor), alpha
                ), mStyle.backButton.colorPressed?.let {
                    // A configured pressed colour fades with the glyph; otherwise null lets
                    // setBackButtonUI derive one.
                    NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(it), alpha)
                })
            setHomeButtonUI(
                NavigationBarUtil.changeColorAlpha(Color.parseColor("#7F333333"), 1 - alpha),
                NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(mStyle.titleColor), alpha)
            )
            mStyle.buttons?.forEach {
                setButtonsUI(it,
                    NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(it.background), 1 - alpha),
                    NavigationBarUtil.changeColorAlpha(it.color?.let {
                        ResourceUtils.getColor(it, ResourceUtils.getColor(mStyle.titleColor))
                    } ?: ResourceUtils.getColor(mStyle.titleColor), alpha),
                    it.colorPressed?.let {
                        NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(it), alpha)
                    })
            }
            // The title container's alpha follows the same fraction, replacing the 0 set when it
            // was inflated.
            mClTitle?.alpha = alpha
            setSplitLineUI(mStyle.splitLine?.color, alpha)
        } else {
            // Phase three: an opaque background, transparent button backgrounds (0 is the ARGB
            // value with zero alpha) and final glyph colours, with the title and split line fully
            // shown.
            background.alpha = 255
            setBackButtonUI(
                0,
                mStyle.backButton.color?.let {
                    ResourceUtils.getColor(it, ResourceUtils.getColor(mStyle.titleColor))
                } ?: ResourceUtils.getColor(mStyle.titleColor),
                mStyle.backButton.colorPressed?.let { ResourceUtils.getColor(it) })
            setHomeButtonUI(0, ResourceUtils.getColor(mStyle.titleColor))
            mStyle.buttons?.forEach {
                setButtonsUI(it, 0, ResourceUtils.getColor(mStyle.titleColor))
            }
            mClTitle?.alpha = 1f
            setSplitLineUI(mStyle.splitLine?.color, 1f)
        }
    }

    /**
     * Listeners are kept in insertion order; adding the same lambda twice makes it run twice per
     * double tap.
     */
    override fun addNavigationBarDoubleClickListener(callback: () -> Unit) {
        if (mDoubleClickCallbacks == null) {
            mDoubleClickCallbacks = mutableListOf()
        }
        mDoubleClickCallbacks?.add(callback)
    }

    /**
     * Removes the first entry equal to callback, so the same lambda instance that was added must
     * be passed.
     */
    override fun removeNavigationBarDoubleClickListener(callback: () -> Unit) {
        mDoubleClickCallbacks?.remove(callback)
    }

    /**
     * Empties the list but keeps it allocated.
     */
    override fun removeAllNavigationBarDoubleClickListener() {
        mDoubleClickCallbacks?.clear()
    }

}
