package io.dcloud.uniapp.appframe.ui.navigation

import kotlinx.serialization.Serializable

/**
 * The native title bar's style, decoded from the page's bar JSON by NavigationBarView.setStyle;
 * keys missing from the JSON take these defaults. Sizes are CSS lengths ("17px"), colours CSS
 * colours. type "transparent" starts the bar clear and fades it in over coverage while scrolling.
 */
@Serializable
data class NavigationBarStyle(
    val type: String = "default",
    val titleText: String? = null,
    val titleColor: String = "#000000",
    val titleSize: String = "17px",
    val titleAlign: String = "auto",
    val titleOverflow: String = "ellipsis",
    val titleIcon: String? = null,
    val titleIconRadius: String? = null,
    val subtitleText: String? = null,
    val subtitleColor: String? = null,
    val subtitleSize: String = "12px",
    val subtitleOverflow: String = "ellipsis",
    val backgroundColor: String = "#F8F8F8",
    val backgroundImage: String? = null,
    val backgroundRepeat: String? = null,
    val coverage: String = "132px",
    val splitLine: SplitLine? = null,
    val autoBackButton: Boolean = true,
    val backButton: BackButton = BackButton(),
    val homeButton: Boolean = false,
    val searchInput: SearchInput? = null,
    val buttons: List<Button>? = null
)

/** The line under the bar. */
@Serializable
data class SplitLine(val color: String? = null, val height: String = "1px")

/** The back button: its glyph, its optional title, badge text or red dot. */
@Serializable
data class BackButton(
    val color: String? = null,
    val colorPressed: String? = null,
    val background: String? = null,
    val fontWeight: String = "normal",
    val fontSize: String = "27px",
    val title: String? = null,
    val titleWeight: String = "normal",
    val badgeText: String? = null,
    val redDot: Boolean = false
)

/**
 * A button of the bar, at the left or right (float). type names an icon glyph (see
 * NavigationBarUtil.convertButtonType); otherwise text is shown, in fontSrc's font when given.
 */
@Serializable
data class Button(
    val type: String = "none",
    val text: String? = null,
    val float: String = "right",
    val color: String? = null,
    val colorPressed: String? = null,
    val background: String? = null,
    val fontWeight: String = "normal",
    val fontSize: String? = null,
    val fontSrc: String? = null,
    val select: Boolean = false,
    val width: String = "auto"
)
