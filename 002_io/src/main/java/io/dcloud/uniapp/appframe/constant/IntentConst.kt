package io.dcloud.uniapp.appframe.constant

/** Keys of the extras a page activity's intent and saved state carry. */
object IntentConst {
    const val APPID = "appid"
    const val PAGE_ID = "pageId"
    const val PAGE_URL = "pageUrl"
    const val PAGE_HAS_SAVED_INSTANCE_STATE = "pageHasSavedInstanceState"
}
