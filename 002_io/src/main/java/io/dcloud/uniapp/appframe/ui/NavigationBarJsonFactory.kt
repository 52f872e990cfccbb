/*
 * Returns a new Json instance configured by NavigationBarJsonConfig on each call.
 */
package io.dcloud.uniapp.appframe.ui

import kotlinx.serialization.json.Json

internal val jsonFactory: () -> Json = {
    Json(builderAction = NavigationBarJsonConfig)
}
