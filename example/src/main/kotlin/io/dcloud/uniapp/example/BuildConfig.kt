package io.dcloud.uniapp.example

/**
 * The fields of the app's BuildConfig that the engine reads by reflection: the privacy consent the
 * app starts with, and the ad id of the splash ad. With consent agreed the splash ad runs at start
 * (the ad stand-in has no ad, so the app goes on to its entry page); "disagree" switches it off.
 */
object BuildConfig {
    @JvmField
    var initPrivacyAuthorization: String = System.getProperty("example.privacy", "agree")

    @JvmField
    var DCLOUDUnionId: String = "example-union-id"
}
