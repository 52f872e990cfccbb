/*
 * Builds and updates a page's navigation bar as a ConstraintLayout that the uniapp runtime drives
 * through INavigationBar. The public setStyle reads a page style map, paints the background, sets
 * the status bar icon style on the host window, creates the back arrow and the title, and sizes
 * the bar to a fixed bar height plus the status bar height. The style-driven builders inflate
 * ViewStubs on first use for the split line, back button, search input, home button and button
 * lists, and keep the resulting views in the m* fields so that later calls only restyle them.
 * updateByScroll reads mStyle and fades a "transparent" bar in as the page scrolls, and double
 * taps on the bar run the registered callbacks. Back presses go to the app found by appid, and
 * search input events go to the page found by pageId within that app.
 */
package io.dcloud.uniapp.appframe.ui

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
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.widget.doOnTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.animation.WindowStateHelper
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
import io.dcloud.uniapp.util.UniUtil.value2px
import io.dcloud.uniapp.util.WindowInsetsManager
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

/**
 * The view id is the hash of navigationId, and the children created in code constrain to that id
 * as their parent. appid and pageId select the app and page that receive back presses and search
 * events, and they are also passed on when a background image is loaded.
 */
class NavigationBarView(
    context: Context,
    var navigationId: String,
    var appid: String,
    var pageId: String

) : ConstraintLayout(context), INavigationBar {

    /**
     * Static helpers that map between the "black"/"white" status bar style strings and the
     * window's light-status-bar setting, usable without a NavigationBarView instance.
     */
    companion object {
        /**
         * Bar height in the units value2px converts, not counting the status bar.
         * setNavigationBarHeight adds the status bar height on top: if value2px(44) gave 132 px
         * and the status bar were 72 px, the view would be 204 px tall with 72 px of top padding.
         */
        const val DEFAULT_NAVIGATION_BAR_HEIGHT = 44

        /**
         * "black" asks for dark status bar icons (light appearance), and any other string clears
         * that setting. API 30 and later use the insets controller, API 23 to 29 use the
         * systemUiVisibility flag, and older devices or a null window are left unchanged.
         */
        fun setStatusBarStyle(window: Window?, style: String) {
            window ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightStatusBars = style == "black"
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val flags = window.decorView.systemUiVisibility
                when (style) {
                    "black" -> {
                        window.decorView.systemUiVisibility =
                            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                    else -> {
                        // The flag is toggled off with xor only after checking that it is set,
                        // because xor on a clear bit would turn it on instead.
                        if (flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                            window.decorView.systemUiVisibility =
                                flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        }
                    }
                }
            }
        }

        /**
         * Inverse of setStatusBarStyle. It returns "black" when the light status bar appearance is
         * on and "white" otherwise, always "white" below API 23, and null when there is no window.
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
                // Masking keeps only the light-status-bar bit, so unrelated visibility flags do
                // not affect the comparison.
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
     * Title area references. mTvTitle is created in code by setTitle, and every read of mClTitle
     * goes through a null-safe call, so those steps do nothing while it is null.
     */
    private var mVsTitle: View? = null
    private var mClTitle: ConstraintLayout? = null
    private var mTvTitle: AppCompatTextView? = null
    private var mTvSubTitle: AppCompatTextView? = null
    private var mIvTitleIcon: AppCompatImageView? = null

    //分割线
    private var mVsSplitLine: View? = null
    /**
     * The line view inside the inflated split line stub. mVsSplitLine holds the stub's inflated
     * result and also marks that inflation already happened.
     */
    private var mVSplitLine: View? = null

    //返回按钮
    private var mVsBack: View? = null
    /**
     * Back button container and texts come from the vs_back stub. mTvBack is assigned by both
     * setBackButton overloads: the Boolean one creates it in code if it is still null, and the
     * style one reassigns it from the stub on first inflation.
     */
    private var mClBack: ConstraintLayout? = null
    private var mTvBack: AppCompatTextView? = null
    private var mTvBackTitle: AppCompatTextView? = null
    private var mTvBackBadge: AppCompatTextView? = null
    private var mVBackRedDot: View? = null

    //搜索输入框
    private var mVsSearch: View? = null
    /**
     * Search input views, looked up once after the vs_search stub is inflated and then restyled on
     * each setSearchInput call.
     */
    private var mClSearch: ConstraintLayout? = null
    private var mTvSearchIcon: AppCompatTextView? = null
    private var mTvSearchClear: AppCompatTextView? = null
    private var mEtSearch: AppCompatEditText? = null

    //首页按钮
    private var mVsHome: View? = null
    /**
     * Home button text from the vs_home stub. When the style has a home button, setButtons anchors
     * the right-hand list to this view's id.
     */
    private var mTvHome: AppCompatTextView? = null

    //按钮
    private var mVsLeft: View? = null
    /**
     * Left-floating buttons list. A null mVsLeft tells setButtons to inflate the stub and create
     * an adapter instead of updating the existing one.
     */
    private var mRvLeft: RecyclerView? = null
    private var mVsRight: View? = null
    /**
     * Right-floating buttons list. It is laid out in reverse, so the first right button sits
     * nearest the end edge.
     */
    private var mRvRight: RecyclerView? = null

    /**
     * Parsed style read by updateByScroll and setButtonsUI. updateByScroll checks isInitialized
     * first, while setButtonsUI reads it directly, so it may only run once mStyle is set.
     */
    private lateinit var mStyle: NavigationBarStyle

    /**
     * Lenient decoder configuration: unknown keys are skipped, nulls for non-null fields and
     * unknown enum values are replaced by declared defaults, and unquoted strings are accepted.
     */
    private val mJson: Json by lazy {
        Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            isLenient = true
        }
    }

    //是否是多窗口
    private var mIsMultiWindow = false
    /**
     * Built lazily on the first touch. A double tap runs every registered callback in the order
     * they were added, and the event is reported as handled.
     */
    private val mGestureDetector: GestureDetector by lazy {
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                mDoubleClickCallbacks?.forEach { it() }
                return true
            }
        })
    }
    /**
     * Stays null until the first listener is added. Remove and clear do nothing while it is null.
     */
    private var mDoubleClickCallbacks: MutableList<() -> Unit>? = null

    //是否隐藏状态栏
    private var mHideStatusBar = false
    /**
     * Chooses the top inset the bar reserves. In full screen it uses the helper's status bar
     * height when the navigation bar sits at the bottom, and otherwise the top of the system bars
     * rect. Outside full screen it is 0 when the status bar is hidden and the device is either in
     * landscape or has no display cutout, and the status bar height otherwise. The context must be
     * an Activity, or the cast throws.
     */
    private fun getMStatusBarHeight(): Int {
        return if (WindowStateHelper.isFullScreen(context as Activity)){
            if (WindowStateHelper.getNavigationBarPosition(context as Activity) == "bottom"){
                WindowStateHelper.getStatusBarHeight(context)
            }else{
                WindowInsetsManager.systemBarsRect.top
            }
        }else{
            // In portrait on a device with a display cutout, a hidden status bar still reserves
            // the full status bar height.
            if (mHideStatusBar && (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || !WindowInsetsManager.hasDisplayCutout)){
                0
            }else{
                WindowStateHelper.getStatusBarHeight(context)
            }
        }
    }

    //初始值设置为屏幕方向
    private var mOrientation = context.resources.configuration.orientation
    /**
     * Last applied background color string, readable by callers. setStyle changes it only under
     * the rules given in its comment.
     */
    var navigationBarBackgroundColor = "#F8F8F8"
        private set

    /**
     * Last applied text style string. It is "black" unless the style supplied another String.
     */
    var navigationBarTextStyle = "black"
        private set
    /**
     * Last applied title text. It is empty when the style has no String title.
     */
    var navigationBarTitleText = ""
        private set


    /**
     * Hashing navigationId gives the same id for the same navigationId, and the code-built
     * children use that id as their constraint parent.
     */
    init {
        id = navigationId.hashCode()
        // Touches that reach the bar itself are fed to the gesture detector and consumed, so
        // double taps are detected. Child views with their own click listeners still take their
        // touches first.
        setOnTouchListener { _, event ->
            mGestureDetector.onTouchEvent(event)
            true
        }
    }

    /**
     * Creates the title on the first call and only restyles it afterwards, so the back flag
     * matters only on that first call. With a back arrow, the title is left-aligned just after it
     * with 10-unit margins. Without one, it is centered between 70-unit side margins. A null text
     * or style leaves that property unchanged, and any style other than "black" gives white text.
     */
    private fun setTitle(
        text: String? = null,
        style: String? = null,
        back: Boolean? = null
    ) {
        if (mTvTitle == null) {
            val tvTitle = AppCompatTextView(context)
            tvTitle.id = View.generateViewId()
            tvTitle.includeFontPadding = false
            tvTitle.isSingleLine = true
            tvTitle.ellipsize = TextUtils.TruncateAt.END
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, value2px(17))
            mTvTitle = tvTitle
            val clTitleLp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
                it.topToTop = id
                it.bottomToBottom = id
                if (back == true) {
                    // -1 is ConstraintLayout's unset value, so the start anchor is dropped if
                    // mTvBack does not exist yet. setStyle calls setBackButton before setTitle, so
                    // the arrow exists whenever back is true.
                    it.startToEnd = mTvBack?.id ?: -1
                    it.endToEnd = id
                    // A horizontal bias of 0 keeps the title at its start side. constrainedWidth
                    // makes a long title shrink and ellipsize within its constraints instead of
                    // overflowing.
                    it.horizontalBias = 0.0f
                    it.constrainedWidth = true
                    it.marginStart = value2px(10).toInt()
                    it.marginEnd = value2px(10).toInt()
                } else {
                    it.startToStart = id
                    it.endToEnd = id
                    it.constrainedWidth = true
                    it.marginStart = value2px(70).toInt()
                    it.marginEnd = value2px(70).toInt()
                }
            }
            addView(tvTitle, clTitleLp)
        }
        mTvTitle?.also { tvTitle ->
            text?.also { tvTitle.text = it }
            style?.also {
                tvTitle.setTextColor(if (it == "black") Color.BLACK else Color.WHITE)
            }
        }
    }

    /**
     * A null back skips creation and only recolors an existing arrow; this is the update path of
     * setStyle. false returns before any recoloring. true creates the arrow once at the parent's
     * start edge. Clicking the arrow calls onBackPressed on the app, and nothing happens if
     * findApp finds no app for appid.
     */
    private fun setBackButton(
        back: Boolean? = null,
        style: String?
    ) {
        if (back != null) {
            if (!back) return
            if (mTvBack == null) {
                val tvBack = AppCompatTextView(context)
                tvBack.id = View.generateViewId()
                tvBack.includeFontPadding = false
                tvBack.typeface = NavigationBarUtil.getTypeface(tvBack.context)
                tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, value2px(27))
                tvBack.text = "\ue601"
                tvBack.setOnClickListener {
                    UniAppManager.findApp(appid)?.onBackPressed()
                }
                mTvBack = tvBack
                val clTitleLp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
                    it.marginStart = value2px(5).toInt()
                    it.topToTop = id
                    it.bottomToBottom = id
                    it.startToStart = id
                }
                addView(tvBack, clTitleLp)
            }
        }
        mTvBack?.also { tvBack ->
            tvBack.setTextColor(if (style == "black") Color.BLACK else Color.WHITE)
        }
    }

    /**
     * Ignores repeats of the current value. The height is recomputed only when not in full screen
     * and either in landscape or without a display cutout, which is the only case where
     * getMStatusBarHeight reads mHideStatusBar.
     */
    private fun hideStatusBar(hide: Boolean) {
        if (mHideStatusBar != hide) {
            mHideStatusBar = hide
            if (!WindowStateHelper.isFullScreen(context as Activity) && (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || !WindowInsetsManager.hasDisplayCutout)){
                setNavigationBarHeight()
            }
        }
    }

    /**
     * Does nothing until the view has layout params. The height becomes the fixed bar height plus
     * the status bar inset, and the same inset becomes top padding so children sit below the
     * status bar. Each value is written only when it changed, so unchanged values trigger no
     * layout request.
     */
    private fun setNavigationBarHeight() {
        val params = layoutParams ?: return
        val oldHeight = params.height
        val oldPadding = paddingTop
        //状态栏高度
        val targetHeight = getMStatusBarHeight()
        val newHeight = value2px(DEFAULT_NAVIGATION_BAR_HEIGHT).roundToInt() + targetHeight
        if (oldHeight != newHeight || oldPadding != targetHeight) {
            if (oldHeight != newHeight) {
                params.height = newHeight
                layoutParams = params
            }
            if (oldPadding != targetHeight) {
                setPadding(0, targetHeight, 0, 0)
            }
        }
    }

    /**
     * A null splitLine hides any existing line. Otherwise the stub is inflated once and the line
     * is shown at the style's height in pixels, in the style's color or, for a "transparent" bar,
     * fully transparent so that setSplitLineUI can fade it in.
     */
    private fun setSplitLine(style: NavigationBarStyle) {
        if (style.splitLine == null) {
            mVSplitLine?.visibility = View.GONE
            return
        }
        mVsSplitLine ?: run {
            // If the stub is missing, findViewById returns null and mVsSplitLine stays null, so
            // the next call tries again.
            mVsSplitLine = findViewById<ViewStub>(R.id.vs_split_line)?.inflate()
            mVSplitLine = findViewById(R.id.view_split_line)
        }
        mVSplitLine?.visibility = View.VISIBLE
        mVSplitLine?.also { paint ->
            val color = when {
                style.type == "transparent" -> Color.TRANSPARENT
                else -> ResourceUtils.getColor(style.splitLine.color)
            }
            paint.setBackgroundColor(color)
            // Assigning the modified params back is what applies the new height through a layout
            // request.
            paint.layoutParams?.apply {
                height = value2px(style.splitLine.height).toInt()
            }.also {
                paint.layoutParams = it
            }
        }
    }

    /**
     * Builds the stub-based back button. When autoBackButton is set, the stub is inflated and
     * wired once, and then the arrow, title, badge and dot are restyled on every call; otherwise
     * the container is hidden. The arrow color is backButton.color, falling back to titleColor.
     * The pressed color is colorPressed, falling back to a changeColorAlpha variant of the normal
     * color.
     */
    private fun setBackButton(style: NavigationBarStyle) {
        if (style.autoBackButton) {
            mVsBack ?: run {
                mVsBack = findViewById<ViewStub>(R.id.vs_back)?.inflate()
                //初始化
                mClBack = findViewById<ConstraintLayout?>(R.id.cl_back)?.apply {
                    setOnClickListener {
                        UniAppManager.findApp(appid)?.onBackPressed()
                    }
                }
                mTvBack = findViewById<AppCompatTextView?>(R.id.tv_back)?.also {
                    it.typeface = NavigationBarUtil.getTypeface(it.context)
                    it.text = "\ue601"
                }
                mTvBackTitle = findViewById(R.id.tv_back_title)
                mTvBackBadge = findViewById(R.id.tv_back_badge)
                mVBackRedDot = findViewById<View?>(R.id.view_back_red_dot)?.also {
                    it.background = ShapeDrawable(OvalShape()).also { drawable ->
                        drawable.paint.color = Color.RED
                        drawable.setBounds(
                            0,
                            0,
                            value2px("4px").toInt(),
                            value2px("4px").toInt()
                        )
                    }
                }
            }
            mClBack?.visibility = View.VISIBLE
            val badgeText = style.backButton.badgeText
            // titleColor is used both when backButton.color is missing and as the fallback
            // argument when getColor resolves the given color.
            val color =
                style.backButton.color?.let { ResourceUtils.getColor(it, ResourceUtils.getColor(style.titleColor)) }
                    ?: ResourceUtils.getColor(style.titleColor)
            val colorPressed =
                style.backButton.colorPressed?.let { ResourceUtils.getColor(it, NavigationBarUtil.changeColorAlpha(color)) }
                    ?: NavigationBarUtil.changeColorAlpha(color)
            val title = style.backButton.title
            var calcColor = color
            var calcColorPressed = colorPressed
            // A "transparent" bar draws the arrow in white over a ButtonDrawable filled with
            // backButton.background (default #7F333333), ignoring the configured colors.
            // updateByScroll then changes these colors as the page scrolls.
            if (style.type == "transparent") {
                mClBack?.background = ButtonDrawable(
                    "backButton",
                    ResourceUtils.getColor(style.backButton.background, Color.parseColor("#7F333333"))
                )
                calcColor = Color.WHITE
                calcColorPressed = NavigationBarUtil.changeColorAlpha(calcColor)
            }
            mTvBack?.apply {
                setTextColor(NavigationBarUtil.createColorStateList(calcColor, calcColorPressed))
                if (style.backButton.fontWeight == "bold") {
                    paint.isFakeBoldText = true
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, value2px(style.backButton.fontSize))
            }
            mTvBackTitle?.apply {
                if (TextUtils.isEmpty(title)) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    setTextColor(
                        NavigationBarUtil.createColorStateList(calcColor, calcColorPressed)
                    )
                    if (style.backButton.titleWeight == "bold") {
                        setTypeface(null, Typeface.BOLD)
                    }
                    text = title
                }
            }
            // The badge gets a red GradientDrawable with a 9-unit corner radius. Empty or null
            // badge text hides it.
            mTvBackBadge?.apply {
                if (TextUtils.isEmpty(badgeText)) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    background = GradientDrawable().apply {
                        cornerRadius = value2px(9).toFloat()
                        setColor(Color.RED)
                    }
                    text = badgeText
                }
            }
            // Badge text takes priority over the red dot. With badgeText "3" and redDot true, the
            // badge shows and the dot is hidden. The dot appears only when redDot is true and the
            // badge text is empty.
            mVBackRedDot?.visibility =
                if (style.backButton.redDot && TextUtils.isEmpty(badgeText)) View.VISIBLE else View.GONE
        } else {
            mClBack?.visibility = View.GONE
        }
    }

    /**
     * Without an image, the color is applied directly. With an image, the drawable is built in a
     * posted runnable, so left, top, right and bottom come from a completed layout. In both cases
     * a "transparent" bar starts with background alpha 0, which updateByScroll raises later.
     */
    private fun setBackground(style: NavigationBarStyle) {
        if (style.backgroundImage == null) {
            setBackgroundColor(ResourceUtils.getColor(style.backgroundColor))
            if (style.type == "transparent") {
                background?.alpha = 0
            }
        } else {
            post {

                BackgroundDrawable(Rect(left, top, right, bottom)).also { drawable ->
                    drawable.setBackground(
                        appid,
                        pageId,
                        style.backgroundImage,
                        style.backgroundRepeat
                    )
                    background = drawable
                    if (style.type == "transparent") {
                        background?.alpha = 0
                    }
                }
            }
        }
    }

    /**
     * Inflates and looks up the search views once, then restyles them on every call; a null
     * searchInput hides the container. Align "left" shows a separate search icon and uses the
     * plain placeholder as the hint. Any other align hides the icon and puts the icon glyph in
     * front of the placeholder inside the hint.
     */
    private fun setSearchInput(style: NavigationBarStyle) {
        if (style.searchInput != null) {
            mVsSearch ?: run {
                mVsSearch = findViewById<ViewStub>(R.id.vs_search)?.inflate()
                //初始化
                mClSearch = findViewById(R.id.cl_search)
                mTvSearchIcon = findViewById(R.id.tv_search_icon)
                mEtSearch = findViewById(R.id.et_search)
                mTvSearchClear = findViewById(R.id.tv_search_clear)
            }
            mClSearch?.visibility = View.VISIBLE
            val autoFocus = style.searchInput.autoFocus
            val align = style.searchInput.align
            val placeholder = style.searchInput.placeholder
            val placeholderColor =
                ResourceUtils.getColor(style.searchInput.placeholderColor, Color.parseColor("#FFCCCCCC"))
            val disabled = style.searchInput.disabled
            //设置样式
            mClSearch?.background = GradientDrawable().apply {
                setColor(
                    ResourceUtils.getColor(
                        style.searchInput.backgroundColor,
                        Color.parseColor("#8FFFFFFF")
                    )
                )
                cornerRadius = value2px(style.searchInput.borderRadius)
            }
            mTvSearchIcon?.also { edit ->
                edit.typeface = NavigationBarUtil.getTypeface(edit.context)
                edit.text = "\ue660"
                edit.setTextColor(placeholderColor)
                edit.visibility =
                    if (align.equals("left", ignoreCase = true)) View.VISIBLE else View.GONE
            }
            mEtSearch?.also { edit ->
                edit.typeface = NavigationBarUtil.getTypeface(edit.context)
                // A disabled field cannot take focus and shows no cursor, so taps go to the click
                // listener below, which sends onNavigationBarSearchInputClicked to the page only
                // in this state.
                edit.isCursorVisible = !disabled
                edit.isFocusable = !disabled
                edit.isFocusableInTouchMode = !disabled
                edit.setHintTextColor(placeholderColor)
                if (align == "left") {
                    placeholder?.also {
                        edit.hint = it
                    }
                } else {
                    edit.hint = "\ue660 $placeholder"
                }
                edit.setTextColor(
                    ResourceUtils.getColor(
                        style.searchInput.color,
                        Color.BLACK
                    )
                )
                edit.setGravity(align)
                // Shows the clear button whenever the field has text and hides it when the field
                // is empty.
                edit.doOnTextChanged { text, _, _, _ ->
                    mTvSearchClear?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
                // On gaining focus, the field switches to start gravity with the plain placeholder
                // and a visible icon. On losing focus, it restores the configured alignment and
                // icon rule only if the text is empty, so typed text stays start-aligned.
                edit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        edit.gravity = Gravity.START
                        mTvSearchIcon?.visibility = View.VISIBLE
                        placeholder?.also {
                            edit.hint = it
                        }
                    } else {
                        val text = edit.text ?: return@OnFocusChangeListener
                        if (text.isNotEmpty()) return@OnFocusChangeListener
                        edit.setGravity(align)
                        mTvSearchIcon?.visibility =
                            if (align.equals("left", ignoreCase = true)) View.VISIBLE else View.GONE
                    }
                }
                // Only the IME search action is handled. It sends
                // onNavigationBarSearchInputConfirmed with the current text to the page found by
                // pageId and consumes the action; other actions return false and keep their
                // default handling.
                edit.setOnEditorActionListener { view, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_SEARCH -> {
                            //确定按钮
                            val event = UniNavigationBarSearchInputEvent(
                                "onNavigationBarSearchInputConfirmed",
                                view.text.toString()
                            )
                            UniAppManager.findApp(appid)?.also {
                                it.findPageAllById(pageId)?.also { page ->
                                    page.dispatchPageEvent(event.type,event)
                                }
                            }
                            true
                        }
                        else -> false
                    }
                }
                edit.setOnClickListener {
                    if (disabled) {
                        val event = UniPageEvent("onNavigationBarSearchInputClicked")
                        UniAppManager.findApp(appid)?.also {
                            it.findPageAllById(pageId)?.also { page ->
                                page.dispatchPageEvent(event.type,event)
                            }
                        }
                    }
                }
                // Runs on every global layout pass. With autoFocus, it asks for the soft keyboard
                // each time. Otherwise it hides the keyboard unless
                // NavigationBarUtil.isEditTextFocus is set.
                edit.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (autoFocus) {
                            NavigationBarUtil.showSoftKey(edit)
                        } else {
                            if (NavigationBarUtil.isEditTextFocus) return
                            NavigationBarUtil.hideSoftKey(edit)
                        }
                    }
                })
            }
            // The clear button empties the field, and through the text watcher that also hides the
            // clear button.
            mTvSearchClear?.also { edit ->
                edit.typeface = NavigationBarUtil.getTypeface(edit.context)
                edit.text = "\ue650"
                edit.background = GradientDrawable().apply {
                    cornerRadius = 100f
                    setColor(
                        Color.parseColor("#FFB6B6B6")
                    )
                }
                edit.setOnClickListener {
                    mEtSearch?.also {
                        it.setText("")
                    }
                }
            }

            // Requesting focus here fires the focus listener, which switches the field to start
            // gravity at once.
            if (autoFocus) {
                mEtSearch?.requestFocus()
            }
        } else {
            mClSearch?.visibility = View.GONE
        }
    }

    /**
     * Inflates the home stub once and shows the home glyph in titleColor at size 27. A
     * "transparent" bar instead uses white text at size 22 over a #7F333333 ButtonDrawable. A
     * false homeButton hides the button.
     */
    private fun setHomeButton(style: NavigationBarStyle) {
        if (style.homeButton) {
            mVsHome ?: run {
                mVsHome = findViewById<ViewStub>(R.id.vs_home)?.inflate()
                //初始化
                mTvHome = findViewById(R.id.tv_home)
            }
            mTvHome?.visibility = View.VISIBLE
            var textColor = ResourceUtils.getColor(style.titleColor)
            var textColorPressed = NavigationBarUtil.changeColorAlpha(textColor)
            var textSize = value2px(27)
            if (style.type == "transparent") {
                mTvHome?.background =
                    ButtonDrawable(null, Color.parseColor("#7F333333"))
                textColor = Color.WHITE
                textColorPressed = NavigationBarUtil.changeColorAlpha(textColor)
                textSize = value2px(22)
            }
            mTvHome?.also {
                it.typeface = NavigationBarUtil.getTypeface(it.context)
                it.text = "\ue605"
                it.setOnClickListener { }
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                it.setTextColor(
                    NavigationBarUtil.createColorStateList(
                        textColor,
                        textColorPressed
                    )
                )
            }
        } else {
            mTvHome?.visibility = View.GONE
        }
    }

    /**
     * Splits style.buttons by float into "left" and "right", so buttons with any other float value
     * appear in neither list. The first time a side has buttons, its stub is inflated and an
     * adapter is created with this style; later calls only pass the new list to updateData. A null
     * buttons list changes nothing.
     */
    private fun setButtons(style: NavigationBarStyle) {
        if (style.buttons != null) {
            //find left buttons
            val buttonsLeft = style.buttons.filter {
                it.float == "left"
            }
            if (buttonsLeft.isNotEmpty()) {
                if (mVsLeft == null) {
                    mVsLeft = findViewById<ViewStub>(R.id.vs_left)?.inflate()
                    mRvLeft = findViewById<RecyclerView?>(R.id.rv_left)?.apply {
                        //设置数据流
                        val buttonsAdapter = ButtonsAdapter(style)
                        buttonsAdapter.updateData(buttonsLeft)
                        adapter = buttonsAdapter
                        //设置布局结构
                        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        addItemDecoration(ButtonsItemDecoration("left"))
                    }
                } else {
                    (mRvLeft?.adapter as ButtonsAdapter).updateData(buttonsLeft)
                }
            }
            //find right buttons
            val buttonsRight = style.buttons.filter {
                it.float == "right"
            }
            if (buttonsRight.isNotEmpty()) {
                if (mVsRight == null) {
                    mVsRight = findViewById<ViewStub>(R.id.vs_right)?.inflate()
                    mRvRight = findViewById<RecyclerView?>(R.id.rv_right)?.apply {
                        //设置数据流
                        val buttonsAdapter = ButtonsAdapter(style)
                        buttonsAdapter.updateData(buttonsRight)
                        adapter = buttonsAdapter
                        //设置布局结构
                        val layoutManagerN = LinearLayoutManager(
                            context,
                            LinearLayoutManager.HORIZONTAL,
                            true
                        )
                        layoutManager = layoutManagerN
                        addItemDecoration(ButtonsItemDecoration("right"))
                        // With a home button, the right list ends at the home button's start
                        // instead of the parent's end, so the two do not overlap. This anchoring
                        // is set only when the list is first inflated.
                        if (style.homeButton) {
                            val cstParams = layoutParams as ConstraintLayout.LayoutParams
                            cstParams.endToStart = mTvHome?.id ?: -1
                            cstParams.endToEnd = -1
                            layoutParams = cstParams
                        }
                    }
                } else {
                    (mRvRight?.adapter as ButtonsAdapter).updateData(buttonsRight)
                }
            }
        }
    }

    /**
     * "center" constrains the title container to both parent edges. Any other value starts it
     * after the left buttons if they are visible, else after the back container if it is visible,
     * else at the parent's start. Visibility is read at call time, so this must run after
     * setButtons and setBackButton have set it.
     */
    private fun setTitleLayoutAlign(style: NavigationBarStyle) {
        when (style.titleAlign) {
            "center" -> {
                mClTitle?.also { clTitle ->
                    val cstParams = clTitle.layoutParams as LayoutParams
                    cstParams.also {
                        it.startToStart = this.id
                        it.endToEnd = this.id
                    }.also {
                        clTitle.layoutParams = it
                    }
                }
            }
            else -> {
                mClTitle?.also { clTitle ->
                    val cstParams = clTitle.layoutParams as LayoutParams
                    cstParams.also {
                        it.startToStart =
                            if ((mRvLeft?.visibility == View.VISIBLE)
                                || (mClBack?.visibility == View.VISIBLE)
                            ) -1
                            else (this.id)
                        // Mirrors the startToStart choice: one of the two is always -1, so the
                        // container has exactly one start anchor.
                        it.startToEnd = if (mRvLeft?.visibility == View.VISIBLE) mRvLeft?.id ?: -1 else if (mClBack?.visibility == View.VISIBLE) mClBack?.id ?: -1 else -1
                    }.also {
                        clTitle.layoutParams = it
                    }
                }
            }
        }
    }

    /**
     * percent 0 clears the line, 1 uses the full color, and any value in between passes the color
     * and the percent to NavigationBarUtil.changeColorAlpha. A null color string uses #FFCCCCCC,
     * which is also passed to getColor as its fallback.
     */
    private fun setSplitLineUI(color: String? = null, percent: Float) {
        val color = color?.let {
            ResourceUtils.getColor(it, Color.parseColor("#FFCCCCCC"))
        } ?: Color.parseColor("#FFCCCCCC")
        when (percent) {
            0f -> {
                mVSplitLine?.setBackgroundColor(Color.TRANSPARENT)
            }
            1f -> {
                mVSplitLine?.setBackgroundColor(color)
            }
            else -> {
                mVSplitLine?.setBackgroundColor(NavigationBarUtil.changeColorAlpha(color, percent))
            }
        }
    }

    /**
     * The background is recolored only when the home button has a ButtonDrawable, which
     * setHomeButton installs only for a "transparent" bar. The text always gets color, with
     * pressedColor for the pressed state.
     */
    private fun setHomeButtonUI(
        background: Int,
        color: Int,
        pressedColor: Int = NavigationBarUtil.changeColorAlpha(color)
    ) {
        mTvHome?.apply {
            ((mTvHome?.background as? ButtonDrawable)?.apply {
                //背景色切换
                setPaintColor(background)
            })

            setTextColor(
                NavigationBarUtil.createColorStateList(
                    color,
                    pressedColor
                )
            )
        }
    }

    /**
     * A null pressedColor, which updateByScroll passes when no colorPressed is configured, falls
     * back to changeColorAlpha of the normal color for both the arrow and the back title.
     */
    private fun setBackButtonUI(
        background: Int,
        color: Int,
        pressedColor: Int? = NavigationBarUtil.changeColorAlpha(color)
    ) {
        mTvBack?.apply {
            setTextColor(
                NavigationBarUtil.createColorStateList(
                    color,
                    pressedColor ?: NavigationBarUtil.changeColorAlpha(color)
                )
            )
        }
        mTvBackTitle?.apply {
            setTextColor(
                NavigationBarUtil.createColorStateList(
                    color,
                    pressedColor ?: NavigationBarUtil.changeColorAlpha(color)
                )
            )
        }
        (mClBack?.background as? ButtonDrawable)?.apply {
            //背景色切换
            setPaintColor(background)
        }
    }

    /**
     * Finds the button's view by its position among the buttons of the same float in
     * mStyle.buttons, then asks the layout manager for the child at that position. Only attached
     * children can be found, and a null result skips the update. Any float other than "left" is
     * searched in the right list.
     */
    private fun setButtonsUI(
        target: Button,
        background: Int,
        color: Int,
        pressedColor: Int? = NavigationBarUtil.changeColorAlpha(color)
    ) {
        mStyle.buttons?.also { items ->
            if (target.float == "left") {
                val targetList = items.filter {
                    it.float == "left"
                }
                // indexOf relies on equality with an element of mStyle.buttons, so target should
                // come from that same list, as it does in the updateByScroll loops.
                val targetIndex = targetList.indexOf(target)
                mRvLeft?.also { rv ->
                    val lm = rv.layoutManager
                    val itemView = lm?.getChildAt(targetIndex)
                    if (itemView != null) {
                        (rv.getChildViewHolder(itemView) as? ButtonsViewHolder)?.button?.also { button ->
                            (button.background as? ButtonDrawable)?.apply {
                                setPaintColor(background)
                            }
                            button.setTextColor(
                                NavigationBarUtil.createColorStateList(
                                    color,
                                    pressedColor ?: NavigationBarUtil.changeColorAlpha(color)
                                )
                            )
                        }
                    }

                }
            } else {
                val targetList = items.filter {
                    it.float == "right"
                }
                val targetIndex = targetList.indexOf(target)
                mRvRight?.also { rv ->
                    val lm = rv.layoutManager
                    val itemView = lm?.getChildAt(targetIndex)
                    if (itemView != null) {
                        (rv.getChildViewHolder(itemView) as? ButtonsViewHolder)?.button?.also { button ->
                            (button.background as? ButtonDrawable)?.apply {
                                setPaintColor(background)
                            }
                            button.setTextColor(
                                NavigationBarUtil.createColorStateList(
                                    color,
                                    pressedColor ?: NavigationBarUtil.changeColorAlpha(color)
                                )
                            )
                        }
                    }

                }
            }
        }
    }

    /**
     * Public entry point; a null map does nothing. With update false, every property is applied,
     * using defaults for missing keys. With update true, only keys present in the map are applied:
     * for example, {"navigationBarTitleText": "Home"} changes just the title text.
     */
    fun setStyle(style: Map<String, Any?>?, update: Boolean = false) {
        style ?: return
        val navigationBarBackgroundColor = "#F8F8F8"
        val targetColor = Color.parseColor(navigationBarBackgroundColor)
        var backgroundColor = targetColor
        // The public navigationBarBackgroundColor changes only when the string parses to a color
        // other than the default. If the value is not a String, it resets to "#F8F8F8", except on
        // an update that omits the key. An invalid string falls back to the default color.
        if (style["navigationBarBackgroundColor"] is String) {
            val bgColor =
                style["navigationBarBackgroundColor"] as? String
            backgroundColor = ResourceUtils.getColor(bgColor, targetColor)
            if (bgColor != null && backgroundColor != targetColor) {
                this.navigationBarBackgroundColor = bgColor
            }
        } else if (!update || style.containsKey("navigationBarBackgroundColor")) {
            this.navigationBarBackgroundColor = navigationBarBackgroundColor
        }
        // Any non-String value, including null, counts as "black". Only an exact "black" gives
        // dark text and dark status bar icons; any other string behaves as white.
        val textStyle = style["navigationBarTextStyle"] as? String ?: "black"
        if (!update || style.containsKey("navigationBarTextStyle")) {
            this.navigationBarTextStyle = textStyle
        }
        val titleText = style["navigationBarTitleText"] as? String ?: ""
        if (!update || style.containsKey("navigationBarTitleText")) {
            this.navigationBarTitleText = titleText
        }
        //自动生成返回按钮
        val autoBackButton = style["navigationBarAutoBackButton"] as? Boolean ?: true
        // 隐藏状态栏
        val hideStatusBar = style["hideStatusBar"] as? Boolean ?: false
        // Full application runs setBackButton before setTitle, so the title can be placed after an
        // existing arrow. hideStatusBar resizes the bar only if its value differs from the current
        // one.
        if (!update) {
            setBackgroundColor(backgroundColor)
            setStatusBarStyle((context as? Activity)?.window, textStyle)
            setBackButton(autoBackButton, textStyle)
            setTitle(titleText, textStyle)
            hideStatusBar(hideStatusBar)
        } else {
            // The update path never creates or removes the back arrow: setBackButton is called
            // with a null back and only recolors, and navigationBarAutoBackButton is ignored here.
            if (style.containsKey("navigationBarBackgroundColor")) {
                setBackgroundColor(backgroundColor)
            }
            if (style.containsKey("navigationBarTextStyle")) {
                setStatusBarStyle((context as? Activity)?.window, textStyle)
                setBackButton(style = textStyle)
                setTitle(style = textStyle)
            }
            if (style.containsKey("navigationBarTitleText")) {
                setTitle(text = titleText)
            }
            if (style.containsKey("hideStatusBar")) {
                hideStatusBar(hideStatusBar)
            }
        }
    }
    /**
     * Acts only when the mode changes, and then registers an insets listener that recomputes the
     * height whenever insets are applied. The height itself is not recomputed during this call.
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
     * Only an orientation change on a device with a display cutout resizes the bar. It is resized
     * once now, and again after each later insets dispatch, posted so that it runs on a later pass
     * of the message queue.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        newConfig ?: return
        if (mOrientation != newConfig.orientation) {
            mOrientation = newConfig.orientation
            if (WindowInsetsManager.hasDisplayCutout) {
                setNavigationBarHeight()
                WindowInsetsManager.setOnApplyWindowInsetsListener(this@NavigationBarView) {
                    this@NavigationBarView.post {
                        setNavigationBarHeight()
                    }
                }
            }
        }
    }

    /**
     * Reacts only when mStyle is set and its type is "transparent". Below 5 px the bar is fully
     * see-through, with white icons on dark buttons. Below coverage (converted to px), everything
     * is interpolated by percent. Past coverage, the bar is solid with titleColor icons. Example:
     * if coverage converts to 100 px and scrollY is 25, percent is 0.25 and the background alpha
     * is 63. If coverage converts to 5 px or less, the middle band is never reached.
     */
    override fun updateByScroll(scrollY: Float) {
        if (!::mStyle.isInitialized || mStyle.type != "transparent") {
            return
        }
        when {
            scrollY < 5 -> {
                // Requires a non-null background drawable, which setBackground or setStyle's
                // setBackgroundColor provides.
                background.alpha = 0
                //返回按钮
                setBackButtonUI(ResourceUtils.getColor(mStyle.backButton.background), Color.WHITE)
                //首页按钮
                setHomeButtonUI(Color.parseColor("#7F333333"), Color.WHITE)
                //按钮
                mStyle.buttons?.also { items ->
                    items.forEach {
                        setButtonsUI(it, Color.parseColor("#7F333333"), Color.WHITE)
                    }
                }
                //标题
                mClTitle?.also {
                    it.alpha = 0f
                }
                setSplitLineUI(percent = 0f)
            }
            scrollY < value2px(mStyle.coverage) -> {
                // Button backgrounds fade with the factor 1 - percent while text fades in with
                // percent: at percent 0.25, backgrounds use 0.75 and text uses 0.25.
                val percent = scrollY / value2px(mStyle.coverage)
                background.alpha = (255f * percent).toInt()
                //返回按钮
                val targetScaleColor1 =
                    NavigationBarUtil.changeColorAlpha(
                        ResourceUtils.getColor(
                            mStyle.backButton.background
                        ), 1 - percent
                    )
                // The arrow color is backButton.color, falling back to titleColor, faded by
                // percent. If no colorPressed is set, the pressed color stays null and
                // setBackButtonUI derives it.
                val targetScaleColor2 = mStyle.backButton.color?.let {
                    ResourceUtils.getColor(it, ResourceUtils.getColor(mStyle.titleColor))
                } ?: ResourceUtils.getColor(mStyle.titleColor)
                val targetScaleColor2Alpha = NavigationBarUtil.changeColorAlpha(targetScaleColor2, percent)
                val targetAlphaColor2 = mStyle.backButton.colorPressed?.let {
                    NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(it), percent)
                }
                setBackButtonUI(targetScaleColor1, targetScaleColor2Alpha, targetAlphaColor2)
                //首页按钮
                val targetAlphaColor1Alpha =
                    NavigationBarUtil.changeColorAlpha(Color.parseColor("#7F333333"), 1 - percent)
                val targetAlphaColor2Alpha =
                    NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(mStyle.titleColor), percent)
                setHomeButtonUI(targetAlphaColor1Alpha, targetAlphaColor2Alpha)
                //按钮
                mStyle.buttons?.also { items ->
                    items.forEach {
                        val targetScaleColor4 =
                            NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(it.background), 1 - percent)
                        // A button with its own color keeps that color at full strength. Only
                        // buttons without one fade in titleColor by percent.
                        val targetScaleColor4Alpha = it.color?.let { color ->
                            ResourceUtils.getColor(color, ResourceUtils.getColor(mStyle.titleColor))
                        } ?: NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(mStyle.titleColor), percent)
                        val targetAlphaColorB =
                            it.colorPressed?.let { colorPressed -> NavigationBarUtil.changeColorAlpha(ResourceUtils.getColor(colorPressed), percent) }
                        setButtonsUI(
                            it,
                            targetScaleColor4,
                            targetScaleColor4Alpha,
                            targetAlphaColorB
                        )
                    }
                }
                //标题
                mClTitle?.also {
                    it.alpha = percent
                }
                setSplitLineUI(mStyle.splitLine?.color, percent)
            }
            else -> {
                // Opaque end state: the back and home backgrounds become transparent, and their
                // text uses the configured colors at full strength.
                background.alpha = 255
                val targetAlphaColor1 = mStyle.backButton.color?.let {
                    ResourceUtils.getColor(it, ResourceUtils.getColor(mStyle.titleColor))
                } ?: ResourceUtils.getColor(mStyle.titleColor)
                val targetAlphaColor2 =
                    mStyle.backButton.colorPressed?.let { ResourceUtils.getColor(it) }
                setBackButtonUI(Color.TRANSPARENT, targetAlphaColor1, targetAlphaColor2)
                val targetAlphaColor =
                    ResourceUtils.getColor(mStyle.titleColor)
                val targetAlphaColorAlpha = NavigationBarUtil.changeColorAlpha(targetAlphaColor)
                setHomeButtonUI(Color.TRANSPARENT, targetAlphaColor, targetAlphaColorAlpha)

                //按钮
                mStyle.buttons?.also { items ->
                    items.forEach {
                        // Every button gets a transparent background and titleColor text, with the
                        // default pressed variant derived by setButtonsUI.
                        setButtonsUI(
                            it,
                            Color.TRANSPARENT,
                            ResourceUtils.getColor(mStyle.titleColor)
                        )
                    }
                }
                //标题
                mClTitle?.also {
                    // The title container ends fully visible.
                    it.alpha = 1f
                }
                setSplitLineUI(mStyle.splitLine?.color, 1f)
            }
        }
    }

    // NavigationBar双击回调支持
    /**
     * 添加NavigationBar双击点击回调
     * @param callback 双击回调
     */
    override fun addNavigationBarDoubleClickListener(callback: () -> Unit) {
        // Listeners are kept in insertion order, and duplicates are allowed: adding the same
        // lambda twice runs it twice per double tap.
        if (mDoubleClickCallbacks == null) {
            mDoubleClickCallbacks = mutableListOf()
        }
        mDoubleClickCallbacks?.add(callback)
    }

    /**
     * 移除指定的NavigationBar双击点击回调
     * @param callback 要移除的双击回调
     */
    override fun removeNavigationBarDoubleClickListener(callback: () -> Unit) {
        // Removes only the first matching occurrence, compared by equals, so a listener added
        // twice needs two removes.
        mDoubleClickCallbacks?.remove(callback)
    }

    /**
     * 移除所有NavigationBar双击点击回调
     */
    override fun removeAllNavigationBarDoubleClickListener() {
        // Empties the list but keeps it, so later adds reuse it.
        mDoubleClickCallbacks?.clear()
    }
}
