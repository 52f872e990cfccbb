/*
 * Serializable settings for the navigation bar search input. Every field has a default, so keys
 * missing from decoded data take these values.
 */
package io.dcloud.uniapp.appframe.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SearchInput(
    val autoFocus: Boolean = false,
    val align: String = "center",
    val backgroundColor: String = "#8FFFFFFF",
    val borderRadius: String = "0px",
    val placeholder: String? = null,
    val placeholderColor: String = "#FFCCCCCC",
    val disabled: Boolean = false,
    val color: String = "#FF000000"
)
